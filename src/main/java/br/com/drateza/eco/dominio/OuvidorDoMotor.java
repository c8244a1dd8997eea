/*
 * Declares the callbacks that report transitions, the session lifecycle, rejected or loose
 * readings, inventory samples, processed cycles and sleep-mode changes. Every method has an empty
 * default body, so an implementation overrides only the events it needs. NADA ignores all events.
 * Memoria keeps a subset of them in lists for later inspection.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Eventos emitidos pelo motor; todos os métodos têm implementação vazia por padrão.
 */
public interface OuvidorDoMotor {
    /**
     * Its empty transicao override behaves like the default, so it serves where a listener is
     * required but no reaction is wanted.
     */
    OuvidorDoMotor NADA = new OuvidorDoMotor() {
        @Override
        public void transicao(Transicao transicao) {
        }
    };

    default void transicao(Transicao transicao) {
    }

    default void sessaoAberta(Sessao sessao, Transicao causa) {
    }

    default void sessaoEmendada(Sessao sessao, Transicao causa) {
    }

    default void sessaoFechada(Sessao sessao, Transicao causa) {
    }

    default void sessaoSuspensa(Sessao sessao, Transicao causa) {
    }

    default void sessaoRetomada(Sessao sessao, Transicao causa) {
    }

    default void leituraRejeitada(Leitura leitura, String motivo) {
    }

    default void leituraAvulsa(Leitura leitura, String motivo) {
    }

    default void saidaSemSessao(Transicao transicao) {
    }

    default void sessaoAcimaDoTeto(Sessao sessao, long duracaoMs) {
    }

    default void inventarioAmostrado(Inventario inventario) {
    }

    default void sessaoRestaurada(Sessao sessao) {
    }

    default void cicloProcessado(long instanteMs, List<Transicao> transicoes) {
    }

    default void modoSonoAlterado(String estado, long janelaAteMs) {
    }

    /** Ouvinte simples que guarda os eventos recebidos em memória. */
    final class Memoria implements OuvidorDoMotor {
        /**
         * Memoria records transitions, opened, amended and closed sessions, inventory samples,
         * warnings and sleep states. Suspended, resumed and restored sessions, over-ceiling
         * durations and processed cycles fall through to the empty defaults.
         */
        private final List<Transicao> transicoes = new ArrayList<Transicao>();
        private final List<Sessao> abertas = new ArrayList<Sessao>();
        private final List<Sessao> fechadas = new ArrayList<Sessao>();
        private final List<Sessao> emendadas = new ArrayList<Sessao>();
        private final List<Inventario> amostras = new ArrayList<Inventario>();
        /**
         * Rejected readings, loose readings and exits without a session share this list as text,
         * each entry built from the object's toString after a distinguishing prefix.
         */
        private final List<String> avisos = new ArrayList<String>();
        private final List<String> estadosDeSono = new ArrayList<String>();

        @Override
        public void transicao(Transicao transicao) {
            transicoes.add(transicao);
        }

        @Override
        public void sessaoAberta(Sessao sessao, Transicao causa) {
            abertas.add(sessao);
        }

        @Override
        public void sessaoEmendada(Sessao sessao, Transicao causa) {
            emendadas.add(sessao);
        }

        @Override
        public void sessaoFechada(Sessao sessao, Transicao causa) {
            fechadas.add(sessao);
        }

        @Override
        public void leituraRejeitada(Leitura leitura, String motivo) {
            avisos.add("rejeitada " + leitura + ": " + motivo);
        }

        @Override
        public void leituraAvulsa(Leitura leitura, String motivo) {
            avisos.add("avulsa " + leitura + ": " + motivo);
        }

        @Override
        public void saidaSemSessao(Transicao transicao) {
            avisos.add("saida sem sessao: " + transicao);
        }

        @Override
        public void inventarioAmostrado(Inventario inventario) {
            amostras.add(inventario);
        }

        @Override
        public void modoSonoAlterado(String estado, long janelaAteMs) {
            // Only the state text is kept, and the window end passed with it is discarded.
            estadosDeSono.add(estado);
        }

        /**
         * These accessors return read-only views, not copies, so a list obtained earlier also
         * shows events recorded afterwards.
         */
        public List<Transicao> transicoes() {
            return Collections.unmodifiableList(transicoes);
        }

        public List<Sessao> abertas() {
            return Collections.unmodifiableList(abertas);
        }

        public List<Sessao> fechadas() {
            return Collections.unmodifiableList(fechadas);
        }

        public List<Sessao> emendadas() {
            return Collections.unmodifiableList(emendadas);
        }

        public List<Inventario> amostras() {
            return Collections.unmodifiableList(amostras);
        }

        public List<String> avisos() {
            return Collections.unmodifiableList(avisos);
        }

        public List<String> estadosDeSono() {
            return Collections.unmodifiableList(estadosDeSono);
        }
    }
}
