/*
 * Listens on the local segment for announcements during a window and returns the address of each
 * announcing source. Indisponivel carries the reason why listening could not happen.
 */
package br.com.drateza.eco.aparelho;

import java.io.IOException;
import java.util.List;

public interface EscutaDeAnuncios {

    enum Motivo { RADIO_DESLIGADO, SEM_CONEXAO_WIFI, RECUSADA_PELO_SISTEMA, ESCUTA_FALHOU_INESPERADA, FALHA_DE_REDE }

    /** Escuta durante janelaMs e devolve a origem de cada anuncio recebido, na ordem de chegada. */
    List<String> anunciar(long janelaMs) throws IOException;

    final class Indisponivel extends IOException {

        private final Motivo motivo;

        public Indisponivel(Motivo motivo, String mensagem) {
            super(mensagem);
            this.motivo = motivo;
        }

        public Motivo motivo() {
            return motivo;
        }
    }
}
