/*
 * Supplies the current time in epoch milliseconds, either from the system clock or from a manually
 * set instant that callers move forward.
 */
package br.com.drateza.eco.dominio;

/**
 * Fonte temporal do domínio.
 */
public interface Relogio {
    long agoraMillis();

    /** Relógio real do sistema. */
    final class DoSistema implements Relogio {
        @Override public long agoraMillis() {
            return System.currentTimeMillis();
        }
    }

    /** Relógio controlado manualmente. */
    final class Falso implements Relogio {
        /**
         * Current fake instant, changed only by moverPara and avancar.
         */
        private long instante;

        public Falso(long instanteInicial) {
            this.instante = instanteInicial;
        }

        @Override public long agoraMillis() {
            return instante;
        }

        /** Move para um instante não anterior para impedir simulação de relógio para trás. */
        public void moverPara(long novoInstante) {
            // An equal instant is allowed, so repeating the same time leaves the clock unchanged.
            if (novoInstante < instante) {
                throw new IllegalArgumentException(
                        "relogio nao pode voltar: " + novoInstante + " < " + instante);
            }
            this.instante = novoInstante;
        }

        public void avancar(long deltaMillis) {
            // Adds the delta to the current instant, so starting at 1,000 and advancing by 500
            // gives 1,500.
            this.instante += deltaMillis;
        }
    }
}
