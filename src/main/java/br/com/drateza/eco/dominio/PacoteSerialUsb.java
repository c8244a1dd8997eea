/*
 * Encodes and decodes the byte frames exchanged with a USB bridge: an 8-byte header, a payload of
 * up to 65535 bytes and a 16-bit additive checksum. codificar checks the type, the sequence, the
 * payload length and the caller's frame ceiling before it allocates anything, and returns a
 * Codificacao holding either the frame or a refusal text. decodificar inspects only the start of a
 * buffer the caller keeps and returns a Decodificacao saying a packet was read, more bytes are
 * needed, or how many leading bytes to drop; consumir() is the count the caller removes before
 * trying again. Both directions use the same soma and u helpers, so the checksum written is
 * computed exactly as the one verified.
 */
package br.com.drateza.eco.dominio;

/**
 * O contrato binário entre a ponte USB e o app.
 *
 * <p>Esta classe é pura: recebe {@code byte[]}, devolve {@code byte[]}. Os limites de
 * tamanho de quadro são todos recebidos por parâmetro.
 *
 * <p>O formato do quadro é exatamente este, byte por byte:
 * <pre>
 *   [0..1] marcadores   0x45 0x43  ("EC")
 *   [2]    versão       0x01
 *   [3]    tipo         um {@link Tipo} (o bit alto acende nas RESPOSTAS)
 *   [4..5] sequência    uint16, big-endian
 *   [6..7] tamanho do payload, uint16, big-endian (0 é válido)
 *   [..]   payload      no máximo 65535 bytes
 *   [..]   checksum     uint16, big-endian, soma módulo 65536 dos bytes de 0 até este
 * </pre>
 */
public final class PacoteSerialUsb {

    /** Primeiro marcador: "E" (0x45). */
    public static final int MARCA_1 = 0x45;

    /** Segundo marcador: "C" (0x43). */
    public static final int MARCA_2 = 0x43;

    /** A versão gravada nos quadros que este app escreve. */
    public static final int VERSAO_ATUAL = 1;

    /** A versão que este app lê. Quadro de outra versão é descartado. */
    public static final int VERSAO_SUPORTADA = 1;

    /** Bytes de cabeçalho: marcador, marcador, versão, tipo, sequência, tamanho. */
    public static final int CABECALHO_BYTES = 8;

    /** Bytes de trailer: o checksum. */
    public static final int TRAILER_BYTES = 2;

    /** Tipo do pacote. A resposta é o código do comando com o bit alto. */
    public enum Tipo {
        /**
         * Request codes use the low range and each reply code is its request code with 0x80 set,
         * e.g. 0x01 | 0x80 = 0x81; ERRO is flagged as a reply although no request maps to it.
         */
        SONDA(0x01, false),
        RESPOSTA_SONDA(0x81, true),
        CALIBRAR(0x02, false),
        RESPOSTA_CALIBRAR(0x82, true),
        LER_LIMIAR(0x03, false),
        RESPOSTA_LER_LIMIAR(0x83, true),
        STATUS(0x04, false),
        RESPOSTA_STATUS(0x84, true),
        ERRO(0xFF, true);

        private final int codigo;
        private final boolean resposta;

        Tipo(int codigo, boolean resposta) {
            this.codigo = codigo;
            this.resposta = resposta;
        }

        /** O código do byte de tipo deste pacote. */
        public int codigo() {
            return codigo;
        }

        /** Se este tipo é de RESPOSTA ou de PEDIDO. */
        public boolean ehResposta() {
            return resposta;
        }

        /** A resposta que este pedido espera receber, ou null se o tipo não espera nenhuma. */
        public Tipo respostaEsperada() {
            // Only the four request types map to a reply; every reply type and ERRO fall to null,
            // which respondeA reads as matching nothing.
            switch (this) {
                case SONDA:       return RESPOSTA_SONDA;
                case CALIBRAR:    return RESPOSTA_CALIBRAR;
                case LER_LIMIAR:  return RESPOSTA_LER_LIMIAR;
                case STATUS:      return RESPOSTA_STATUS;
                default:          return null; // respostas e ERRO não esperam nada
            }
        }

        /** O tipo dono deste código de byte, ou null se o código não é conhecido. */
        public static Tipo deCodigo(int codigo) {
            // Linear scan over the declared constants; the codes are all distinct, so at most one
            // matches. The decoder passes unsigned values 0..255, so a negative code can never
            // match.
            for (Tipo tipo : values()) {
                if (tipo.codigo == codigo) {
                    return tipo;
                }
            }
            return null;
        }
    }

    /** O desfecho de uma tentativa de decodificação. */
    public enum Sorte {
        /**
         * QUADRO carries a packet plus the frame length to consume; INCOMPLETO consumes 0;
         * DESCARTAR gives the count to drop, 1 to resynchronise or the whole frame on a bad
         * checksum.
         */
        QUADRO, INCOMPLETO, DESCARTAR
    }

    private final int versao;
    private final Tipo tipo;
    private final int sequencia;
    private final byte[] payload;

    private PacoteSerialUsb(int versao, Tipo tipo, int sequencia, byte[] payload) {
        this.versao = versao;
        this.tipo = tipo;
        this.sequencia = sequencia;
        // The copy keeps the packet unaffected by later writes to the caller's array; a null
        // payload becomes an empty one, so payload is never null.
        this.payload = payload == null ? new byte[0] : payload.clone();
    }

    /**
     * Codifica um pacote. Não codifica quadro de tamanho inválido: o tamanho é testado
     * antes de qualquer byte ser escrito.
     */
    public static Codificacao codificar(
            Tipo tipo, int sequencia, byte[] payload, int tamanhoMaximoQuadro) {
        if (tipo == null) {
            return Codificacao.recusa("sem tipo nao ha o que enviar");
        }
        // The sequence must fit the two-byte field; 65536 would be written as 0x00 0x00, so it is
        // refused instead.
        if (sequencia < 0 || sequencia > 0xFFFF) {
            return Codificacao.recusa("sequencia " + sequencia + " fora de 0 a 65535");
        }
        final int tamanhoPayload = payload == null ? 0 : payload.length;
        if (tamanhoPayload > 0xFFFF) {
            return Codificacao.recusa(
                    "payload de " + tamanhoPayload + " bytes nao cabe no campo de comprimento");
        }
        // Example: a 4-byte payload gives 8 + 4 + 2 = 14 bytes, refused with a ceiling of 12 and
        // built with 64. A ceiling of zero or below refuses every frame.
        final int tamanhoQuadro = CABECALHO_BYTES + tamanhoPayload + TRAILER_BYTES;
        if (tamanhoMaximoQuadro <= 0 || tamanhoQuadro > tamanhoMaximoQuadro) {
            return Codificacao.recusa(
                    "o quadro sairia com " + tamanhoQuadro + " bytes e a ponte aceita no maximo "
                            + tamanhoMaximoQuadro + ": nada foi escrito no barramento");
        }
        final byte[] quadro = new byte[tamanhoQuadro];
        quadro[0] = (byte) MARCA_1;
        quadro[1] = (byte) MARCA_2;
        quadro[2] = (byte) VERSAO_ATUAL;
        quadro[3] = (byte) tipo.codigo;
        // Big-endian order: sequence 0x1234 writes 0x12 then 0x34; the byte cast keeps only the
        // low 8 bits of each shift.
        quadro[4] = (byte) (sequencia >>> 8);
        quadro[5] = (byte) sequencia;
        quadro[6] = (byte) (tamanhoPayload >>> 8);
        quadro[7] = (byte) tamanhoPayload;
        if (tamanhoPayload > 0) {
            System.arraycopy(payload, 0, quadro, CABECALHO_BYTES, tamanhoPayload);
        }
        final int posCsum = CABECALHO_BYTES + tamanhoPayload;
        // The checksum covers header and payload, bytes 0 to posCsum - 1, never itself. With an
        // empty payload, type 0x01 and sequence 0, the sum is 0x45 + 0x43 + 0x01 + 0x01 = 0x8A,
        // written as 0x00 0x8A.
        final int csum = soma(quadro, posCsum);
        quadro[posCsum] = (byte) (csum >>> 8);
        quadro[posCsum + 1] = (byte) csum;
        return Codificacao.ok(quadro);
    }

    /**
     * Tenta tirar um quadro do começo de {@code dados}. Lê só {@code tamanho} bytes, mesmo
     * que o array seja maior.
     *
     * <p>Quando o tamanho anunciado passa de {@code limiteQuadro}, o descarte é de um byte,
     * e a busca pela marca do próximo quadro continua byte a byte.
     */
    public static Decodificacao decodificar(byte[] dados, int tamanho, int limiteQuadro) {
        // With no bytes there is nothing to inspect, so the result asks for a full header and
        // consumes nothing.
        if (dados == null || tamanho <= 0) {
            return Decodificacao.incompleto(CABECALHO_BYTES);
        }
        // Clipping to the array length keeps every later index check within dados even when
        // tamanho overstates the buffer.
        final int disponiveis = Math.min(tamanho, dados.length);

        // Markers are checked one byte at a time, so a single wrong byte is rejected at once
        // instead of waiting for a whole header.
        if (u(dados[0]) != MARCA_1) {
            return Decodificacao.descartar(1, "o primeiro byte nao e a marca do quadro ("
                    + u(dados[0]) + "): um byte foi jogado fora para procurar a marca");
        }
        // Only the first marker has arrived; the result asks for the remaining 7 header bytes.
        if (disponiveis == 1) {
            return Decodificacao.incompleto(CABECALHO_BYTES - disponiveis);
        }
        if (u(dados[1]) != MARCA_2) {
            return Decodificacao.descartar(1, "os bytes que chegaram nao comecam com a marca"
                    + " do quadro (" + u(dados[0]) + " " + u(dados[1])
                    + "): um byte foi jogado fora para procurar a marca");
        }
        // Header fields are read only once all 8 header bytes are present; with 5 available the
        // result asks for 3 more.
        if (disponiveis < CABECALHO_BYTES) {
            return Decodificacao.incompleto(CABECALHO_BYTES - disponiveis);
        }

        final int versao = u(dados[2]);
        // Version and type failures drop only one byte, so the next call can find a real marker
        // inside the bytes just rejected.
        if (versao != VERSAO_SUPORTADA) {
            return Decodificacao.descartar(1, "a placa falou na versao " + versao
                    + " do quadro, e este app so le " + VERSAO_SUPORTADA
                    + ": um byte foi jogado fora para procurar a marca");
        }
        final int codigoTipo = u(dados[3]);
        final Tipo tipo = Tipo.deCodigo(codigoTipo);
        if (tipo == null) {
            return Decodificacao.descartar(1, "a placa respondeu um tipo que a casa nao conhece ("
                    + codigoTipo + "): um byte foi jogado fora para procurar a marca");
        }
        final int sequencia = (u(dados[4]) << 8) | u(dados[5]);
        final int tamanhoPayload = (u(dados[6]) << 8) | u(dados[7]);
        // Example: a length field of 0x0010 gives 8 + 16 + 2 = 26 bytes; the largest possible
        // frame, 65545, still fits in an int. A limiteQuadro of zero or below skips the ceiling
        // check below.
        final int tamanhoQuadro = CABECALHO_BYTES + tamanhoPayload + TRAILER_BYTES;
        // O tamanho anunciado é testado contra o limite antes de esperar pelos bytes dele:
        // um quadro que não cabe no barramento nunca chegaria inteiro.
        if (limiteQuadro > 0 && tamanhoQuadro > limiteQuadro) {
            return Decodificacao.descartar(1, "a placa anunciou um quadro de " + tamanhoQuadro
                    + " bytes, acima do teto de " + limiteQuadro + " da ponte:"
                    + " um byte foi jogado fora para procurar a marca");
        }
        // Consumes nothing, so the same bytes are offered again once more have been appended
        // behind them.
        if (disponiveis < tamanhoQuadro) {
            return Decodificacao.incompleto(tamanhoQuadro - disponiveis);
        }

        final int posCsum = CABECALHO_BYTES + tamanhoPayload;
        final int csumAnunciado = (u(dados[posCsum]) << 8) | u(dados[posCsum + 1]);
        // Recomputed over the same range codificar summed, bytes 0 to posCsum - 1.
        final int csumCalculado = soma(dados, posCsum);
        if (csumAnunciado != csumCalculado) {
            // Here the whole announced frame is dropped rather than one byte, since marker,
            // version, type and length have already passed.
            return Decodificacao.descartar(tamanhoQuadro, "a soma do quadro nao bate (anunciada "
                    + csumAnunciado + ", calculada " + csumCalculado
                    + "): o quadro inteiro foi jogado fora, nao somente um byte");
        }
        // The payload is copied out of the caller's buffer, so the packet stays valid after that
        // buffer is reused.
        final byte[] payload = new byte[tamanhoPayload];
        if (tamanhoPayload > 0) {
            System.arraycopy(dados, CABECALHO_BYTES, payload, 0, tamanhoPayload);
        }
        return Decodificacao.quadro(
                new PacoteSerialUsb(versao, tipo, sequencia, payload), tamanhoQuadro);
    }

    /** A versão gravada no quadro. */
    public int versao() {
        return versao;
    }

    public Tipo tipo() {
        return tipo;
    }

    /** A sequência gravada no quadro. */
    public int sequencia() {
        return sequencia;
    }

    /**
     * Returns a copy on each call, so callers cannot alter the stored payload.
     */
    public byte[] payload() {
        return payload.clone();
    }

    public int payloadBytes() {
        return payload.length;
    }

    /** Se o tipo deste pacote é a resposta esperada daquele comando. */
    public boolean respondeA(Tipo comando) {
        // A null command, or one that expects no reply, gives false, because esperada is then
        // null.
        final Tipo esperada = comando == null ? null : comando.respostaEsperada();
        return esperada != null && esperada == tipo;
    }

    /** O payload como texto ASCII imprimível, ou null se algum byte não for imprimível. */
    public String payloadComoTexto() {
        // An empty payload gives an empty string, so null only ever means a non-printable byte was
        // found.
        if (payload.length == 0) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(payload.length);
        for (byte b : payload) {
            final int c = u(b);
            // Printable ASCII runs from 0x20 (space) to 0x7E; a tab 0x09 or a byte 0x80 makes the
            // whole result null.
            if (c < 0x20 || c > 0x7E) {
                return null;
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    /** Soma módulo 65536 dos bytes de 0 até, e sem incluir, {@code limite}. */
    static int soma(byte[] dados, int limite) {
        int soma = 0;
        for (int i = 0; i < limite; i++) {
            // Masking at every step keeps the running sum in 0..65535; for example 0xFFFF + 0x02
            // becomes 0x0001.
            soma = (soma + u(dados[i])) & 0xFFFF;
        }
        return soma;
    }

    private static int u(byte b) {
        // Java bytes are signed; the mask maps -1 to 255, so comparisons with the marker constants
        // and the shifts above see 0..255.
        return b & 0xFF;
    }

    @Override
    public String toString() {
        return "PacoteSerialUsb{v" + versao + " " + tipo + " seq=" + sequencia
                + " payload=" + payload.length + "B}";
    }

    /** O resultado de uma tentativa de decodificação: tem quadro, pede mais bytes, ou manda jogar fora. */
    public static final class Decodificacao {

        private final Sorte sorte;
        private final PacoteSerialUsb pacote;
        private final int consumidos;
        private final String motivo;

        private Decodificacao(Sorte sorte, PacoteSerialUsb pacote, int consumidos, String motivo) {
            this.sorte = sorte;
            this.pacote = pacote;
            this.consumidos = consumidos;
            this.motivo = motivo;
        }

        /**
         * Package-private factories; decodificar uses them to build each of the three outcomes.
         */
        static Decodificacao quadro(PacoteSerialUsb pacote, int consumidos) {
            return new Decodificacao(Sorte.QUADRO, pacote, consumidos, null);
        }

        /**
         * Consumes 0 bytes; faltam is used only in the message text.
         */
        static Decodificacao incompleto(long faltam) {
            return new Decodificacao(Sorte.INCOMPLETO, null, 0,
                    "faltam " + faltam + " bytes do quadro");
        }

        static Decodificacao descartar(int consumir, String motivo) {
            return new Decodificacao(Sorte.DESCARTAR, null, consumir, motivo);
        }

        public Sorte sorte() {
            return sorte;
        }

        public PacoteSerialUsb pacote() {
            return pacote;
        }

        /** Quantos bytes do início devem sair do estoque. */
        public int consumir() {
            return consumidos;
        }

        public String motivo() {
            return motivo;
        }

        @Override
        public String toString() {
            return sorte == Sorte.QUADRO
                    ? "Decodificacao{quadro " + pacote + "}"
                    : "Decodificacao{" + sorte + " consome=" + consumidos + " " + motivo + "}";
        }
    }

    /** O resultado de uma tentativa de codificação: os bytes do quadro, ou a recusa nomeada. */
    public static final class Codificacao {

        private final byte[] bytes;
        private final String motivo;

        private Codificacao(byte[] bytes, String motivo) {
            this.bytes = bytes;
            this.motivo = motivo;
        }

        static Codificacao ok(byte[] bytes) {
            return new Codificacao(bytes, null);
        }

        static Codificacao recusa(String motivo) {
            return new Codificacao(null, motivo);
        }

        public byte[] bytes() {
            // Returns a fresh copy per call, or null for a refusal.
            return bytes == null ? null : bytes.clone();
        }

        public boolean ok() {
            return bytes != null;
        }

        /**
         * A refusal reports size 0.
         */
        public int tamanho() {
            return bytes == null ? 0 : bytes.length;
        }

        public String motivo() {
            return motivo;
        }

        @Override
        public String toString() {
            return ok()
                    ? "Codificacao{ok " + bytes.length + " bytes}"
                    : "Codificacao{recusa " + motivo + "}";
        }
    }
}
