/*
 * Drives a one-request-at-a-time exchange with a board over a USB serial transport. abrir maps the
 * transport's opening outcome to an Estado. enviar encodes a frame with the next 16-bit sequence
 * and hands it to escrever, which moves the bridge to AGUARDANDO with a deadline once the whole
 * frame is written. The caller then polls inspecionar: it pulls available bytes into the
 * accumulator, decodes frames in processarBuffer and matches the reply by type and sequence, and
 * on timeout calls expirou, which resends under a new sequence until the profile's attempt count
 * runs out. Every outcome passes through registrar, which updates motivo, appends to a capped
 * history and returns a Resultado; the pending-request fields are the state these paths share and
 * clear.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Maquina de estados da ponte do USB-C: abre o cano serial, envia um pedido por vez,
 * espera a resposta casada por tipo e sequencia, reenvia quando o prazo estoura e
 * desiste quando as tentativas do perfil acabam.
 */
public final class PonteDeSinalUsb {

    private final TransporteSerialUsb transporte;
    private final PerfilDeCalibragem perfil;
    private final Relogio relogio;

    /**
     * Copied once from the profile at construction; quadroMaximo sizes the accumulator and bounds
     * every encode and decode.
     */
    private final int quadroMaximo;
    private final long prazoMs;
    /**
     * Upper count for both short-write retries in escrever and timeout resends in expirou, which
     * share the tentativasUsadas counter.
     */
    private final int tentativas;
    /** Bytes recebidos que ainda nao viraram quadro. */
    private final byte[] acumulador;

    /**
     * Holds at most 64 entries; once full, registrar stops appending, so the oldest entries are
     * kept and later ones are dropped.
     */
    private final List<String> historico = new ArrayList<>();

    /**
     * Starts FECHADA; only abrir sets PRONTA directly, and only a complete write in escrever sets
     * AGUARDANDO.
     */
    private Estado estado = Estado.FECHADA;
    private String motivo = "a ponte ainda nao foi aberta";

    /**
     * Last sequence fully written; abrir resets it to zero on PRONTO, and each new frame takes
     * this value plus one, modulo 65536.
     */
    private int sequencia;
    /**
     * Non-null while a request is in flight, and enviar refuses while it is set; cleared on a
     * matched reply, when a send or resend gives up, on transport failure, on a successful reopen
     * and in fechar.
     */
    private PacoteSerialUsb.Tipo pedidoPendente;
    /**
     * Kept so expirou can re-encode the same body on a resend; replaced by an empty array when the
     * request ends.
     */
    private byte[] payloadPendente = new byte[0];
    private int sequenciaPendente;
    /**
     * Absolute deadline in relogio milliseconds, or -1 when nothing is awaited.
     */
    private long prazoLimiteMs = -1L;
    private int tentativasUsadas;
    /**
     * Count of valid bytes at the start of acumulador; anything past it is stale.
     */
    private int bytesPendentes;
    /**
     * Only incremented, for unmatched valid frames and for accumulator overflows; no shown path
     * resets it.
     */
    private int foraDaEspera;
    /**
     * Survives fechar and reopening; replaced only when processarBuffer matches a reply.
     */
    private Resposta ultimaResposta;

    private PonteDeSinalUsb(TransporteSerialUsb transporte, PerfilDeCalibragem perfil, Relogio relogio) {
        this.transporte = transporte;
        this.perfil = perfil;
        this.relogio = relogio;
        this.quadroMaximo = perfil.quadroMaximo();
        this.prazoMs = perfil.prazoSerialMs();
        this.tentativas = perfil.tentativasSerial();
        // Sized once to the largest frame, so bytes that never form a frame within that size end
        // in a full discard.
        this.acumulador = new byte[quadroMaximo];
    }

    /**
     * Monta a ponte. So o perfil da fonte {@link FonteDeCalibragem#USB_SERIAL} entra aqui.
     */
    public static PonteDeSinalUsb montar(TransporteSerialUsb transporte,
                                         PerfilDeCalibragem perfil,
                                         Relogio relogio) {
        // All three collaborators are required up front because later paths call them without
        // checks.
        if (transporte == null || perfil == null || relogio == null) {
            throw new IllegalArgumentException("a ponte precisa de transporte, perfil e relogio");
        }
        // Profiles from any other source are rejected, and the message names the source received.
        if (perfil.fonte() != FonteDeCalibragem.USB_SERIAL) {
            throw new IllegalArgumentException(
                    "a ponte do USB-C so usa o perfil da fonte usb, e veio o da "
                            + perfil.fonte().nomeDeLoja());
        }
        return new PonteDeSinalUsb(transporte, perfil, relogio);
    }

    /** Abre o cano. Perfil da loja primeiro, cano aberto depois. */
    public Resultado abrir() {
        // The profile switch is checked before the transport is touched, so a disabled bridge
        // never calls transporte.abrir.
        if (!perfil.ponteLigada()) {
            estado = Estado.DESATIVADA;
            return registrar(false,
                    "a ponte do USB-C esta desligada no perfil: nada foi aberto no conector, "
                            + "e nenhuma permissao foi pedida");
        }
        try {
            TransporteSerialUsb.Abertura abertura = transporte.abrir();
            // A null outcome would make the switch below throw, so it becomes FALHA first.
            if (abertura == null) {
                estado = Estado.FALHA;
                return registrar(false,
                        "o transporte devolveu uma abertura que nao existe: a ponte ficou parada");
            }
            switch (abertura) {
                case PRONTO:
                    estado = Estado.PRONTA;
                    // A fresh channel restarts sequences at zero and drops buffered bytes, so
                    // leftover partial frames cannot be joined to new data.
                    sequencia = 0;
                    bytesPendentes = 0;
                    // Reabrir o cano descarta o pedido que estava em voo.
                    if (pedidoPendente != null) {
                        String motivoQueda = "o cano foi aberto de novo com a "
                                + pedidoPendente + " (seq " + sequenciaPendente
                                + ") em voo: o pedido foi descartado e nada foi gravado";
                        limparPedidoEmVoo();
                        return registrar(false, motivoQueda);
                    }
                    return registrar(true, "ponte aberta: o cano esta pronto para trocar quadros");
                case SEM_PERMISSAO:
                    estado = Estado.SEM_PERMISSAO;
                    return registrar(false,
                            "falta a permissao de USB neste aparelho: o periferico esta no "
                                    + "conector, mas o app ainda nao pode falar com ele");
                case SEM_PERIFERICO:
                    estado = Estado.SEM_PERIFERICO;
                    return registrar(false, "nao ha periferico no conector USB-C");
                case PORTA_OCUPADA:
                    estado = Estado.FALHA;
                    return registrar(false,
                            "outra janela ou outro app esta segurando a porta serial");
                case DESATIVADA_PELA_LOJA:
                    estado = Estado.DESATIVADA;
                    return registrar(false,
                            "o transporte diz que a loja nao ligou a ponte");
                // Reached for any opening outcome this switch does not name.
                default:
                    estado = Estado.SEM_PORTA;
                    return registrar(false,
                            "este aparelho nao expoe porta serial pelo USB-C, entao a ponte "
                                    + "nao tem para onde falar");
            }
        } catch (RuntimeException falha) {
            return falhaDoTransporte("abrir", falha);
        }
    }

    /**
     * Solta um pedido para a placa. Um pedido cabe por vez: com outro em voo, a recusa
     * diz por que em vez de empilhar. Sem a ponte pronta, reabre o cano primeiro.
     */
    public Resultado enviar(PacoteSerialUsb.Tipo tipo, byte[] payload) {
        // Checked first, so a second request cannot overwrite the pending fields and lose the
        // first one.
        if (pedidoPendente != null) {
            return registrar(false,
                    "ja existe uma chamada esperando resposta (seq " + sequenciaPendente
                            + " de " + pedidoPendente + "): a ponte nao empilha pedido");
        }
        // Opens lazily and returns a refused opening as is. This runs before the type checks, so a
        // null or reply type still triggers an open attempt.
        if (estado != Estado.PRONTA) {
            Resultado abertura = abrir();
            if (!abertura.aceito()) {
                return abertura;
            }
        }
        if (tipo == null) {
            return registrar(false, "sem tipo nao ha o que enviar");
        }
        if (tipo.ehResposta()) {
            return registrar(false,
                    "o tipo " + tipo + " e o que a placa responde, nao o que se pede dela");
        }
        // Wraps at 16 bits: with sequencia 65535 the next frame uses 0. sequencia itself advances
        // only in escrever after a complete write.
        int proximoSeq = (sequencia + 1) & 0xFFFF;
        // Copia defensiva do payload do chamador.
        byte[] copia = payload == null ? new byte[0] : payload.clone();
        PacoteSerialUsb.Codificacao feito = PacoteSerialUsb.codificar(
                tipo, proximoSeq, copia, quadroMaximo);
        // An encoding failure is refused before anything is written, leaving state and sequence
        // unchanged.
        if (!feito.ok()) {
            return registrar(false, feito.motivo());
        }
        // A new request starts a fresh attempt count; escrever resets it again after a complete
        // first write.
        tentativasUsadas = 0;
        return escrever(tipo, proximoSeq, copia, feito.bytes(), true);
    }

    /**
     * Le o que o cano tem, procura a resposta do pedido em voo e, se o prazo estourou,
     * reenvia ou desiste.
     */
    public Resultado inspecionar() {
        try {
            // Reading and decoding come before the deadline check, so a reply already in the
            // buffer wins even if the deadline has just passed.
            lerODisponivel();
            Processamento resposta = processarBuffer();
            if (resposta.respondida != null) {
                return registrar(true, resposta.motivo);
            }
            // Reached only when nothing matched; the reason is that of the last frame discarded in
            // this pass, and the deadline is not checked on this call.
            if (resposta.descartado != null) {
                return registrar(false, resposta.descartado);
            }
            if (estado == Estado.AGUARDANDO) {
                // At or past the deadline triggers expirou: with a deadline of 1500 and now at
                // 1500, the request already expires.
                if (relogio.agoraMillis() >= prazoLimiteMs) {
                    return expirou();
                }
                // Remaining time is clamped at zero for the message.
                return registrar(true, "a " + pedidoPendente + " (seq " + sequenciaPendente
                        + ") ainda espera: faltam "
                        + Math.max(0L, prazoLimiteMs - relogio.agoraMillis()) + " ms de prazo");
            }
            if (estado == Estado.PRONTA) {
                return registrar(true, "nada pendente: a ponte esta pronta");
            }
            // The message repeats the previous motivo, read before registrar replaces it, prefixed
            // with the state label.
            return registrar(false, nomeDoEstado() + ": " + motivo);
        } catch (RuntimeException falha) {
            return falhaDoTransporte("inspecionar", falha);
        }
    }

    /** Manda uma SONDA e inspeciona logo em seguida. */
    public Resultado testarPonte() {
        // A null payload is encoded as an empty body. The inspection right after sees only bytes
        // the transport has already delivered; otherwise it reports the remaining deadline, and
        // the caller keeps polling inspecionar.
        Resultado sonda = enviar(PacoteSerialUsb.Tipo.SONDA, null);
        if (!sonda.aceito()) {
            return sonda;
        }
        return inspecionar();
    }

    /** Fecha o cano e devolve a porta ao sistema. */
    public Resultado fechar() {
        try {
            // The transport is closed before state is cleared, so a failing close leaves FALHA
            // rather than FECHADA.
            transporte.fechar();
        } catch (RuntimeException falha) {
            return falhaDoTransporte("fechar", falha);
        }
        // sequencia, foraDaEspera and ultimaResposta are kept; abrir resets sequencia when the
        // transport next reports PRONTO.
        pedidoPendente = null;
        payloadPendente = new byte[0];
        sequenciaPendente = 0;
        prazoLimiteMs = -1L;
        bytesPendentes = 0;
        tentativasUsadas = 0;
        estado = Estado.FECHADA;
        return registrar(true, "a ponte fechou o cano: o periferico foi liberado");
    }

    /* ----------------------------------------------------------------------------------
     * Consultas
     * ---------------------------------------------------------------------------------- */

    public Estado estado() {
        return estado;
    }

    public String motivo() {
        return motivo;
    }

    /** Se ha pedido em voo. */
    public boolean esperandoResposta() {
        return pedidoPendente != null;
    }

    /** A ultima resposta casada, ou {@code null} se a placa nunca respondeu. */
    public Resposta ultimaResposta() {
        return ultimaResposta;
    }

    /**
     * Quadros validos que nao respondiam o pedido em voo, somados as vezes em que o
     * acumulador encheu sem virar quadro.
     */
    public int respostasForaDaEspera() {
        return foraDaEspera;
    }

    public int tentativasUsadas() {
        return tentativasUsadas;
    }

    public int sequenciaEnviada() {
        return sequencia;
    }

    /**
     * Returns a copy so callers cannot change the body a resend would use.
     */
    public byte[] payloadPendente() {
        return payloadPendente.clone();
    }

    public List<String> historico() {
        // A snapshot: later registrar calls do not appear in a list already returned.
        return Collections.unmodifiableList(new ArrayList<>(historico));
    }

    /** Bytes recebidos que ainda nao viraram quadro. */
    public int bytesSemQuadro() {
        return bytesPendentes;
    }

    public long prazoLimiteMs() {
        return prazoLimiteMs;
    }

    /** Escreve o quadro. Cano caido desiste; escrita parcial tenta de novo ate o limite do perfil. */
    private Resultado escrever(PacoteSerialUsb.Tipo tipo, int seq, byte[] payload, byte[] quadro,
                               boolean primeiraDaRajada) {
        // Each pass writes only the tail the transport has not accepted yet, and the loop ends
        // once the transport reports closed.
        int enviados = 0;
        while (transporte.aindaAberto()) {
            int escritos;
            try {
                escritos = transporte.escrever(Arrays.copyOfRange(quadro, enviados, quadro.length));
            } catch (RuntimeException falha) {
                return falhaDoTransporte("escrever", falha);
            }
            if (escritos > 0) {
                enviados += escritos;
            }
            // sequencia and the pending fields are committed only after the complete frame is out,
            // so a failed write leaves the previous sequence in place.
            if (enviados == quadro.length) {
                sequencia = seq;
                pedidoPendente = tipo;
                payloadPendente = payload;
                sequenciaPendente = seq;
                // Resends pass false so the count built up by expirou carries over.
                if (primeiraDaRajada) {
                    tentativasUsadas = 0;
                }
                // The deadline counts from the completed write: with prazoMs 500 at time 1000, the
                // reply is awaited until 1500.
                prazoLimiteMs = relogio.agoraMillis() + prazoMs;
                estado = Estado.AGUARDANDO;
                return registrar(true, "pedido " + tipo + " enviado (seq " + seq
                        + "): a ponte espera a resposta em ate " + prazoMs + " ms");
            }
            if (escritos < 0) {
                // Valor negativo: o cano caiu durante a escrita.
                pedidoPendente = null;
                payloadPendente = new byte[0];
                estado = Estado.DESCONECTADA;
                return registrar(false, "o cano caiu no meio da escrita: o periferico nao "
                        + "recebeu o pedido " + tipo);
            }
            // Any short write from 0 to length-1 costs one attempt. With tentativas 3, three short
            // writes are retried and the fourth gives up, so at most four writes are tried; on a
            // resend the count already includes earlier timeouts.
            tentativasUsadas++;
            if (tentativasUsadas > tentativas) {
                pedidoPendente = null;
                payloadPendente = new byte[0];
                estado = Estado.FALHA;
                return registrar(false, "a escrita falhou " + tentativasUsadas
                        + " vezes (o cano aceitou " + enviados + " de " + quadro.length
                        + " bytes) e as " + tentativas + " tentativas do perfil acabaram: nada "
                        + "foi enviado");
            }
            // Se o cano fechou entre as tentativas, reabre antes de escrever de novo, e o cano novo
            // recebe o quadro inteiro.
            if (!transporte.aindaAberto()) {
                Resultado reabertura = abrir();
                if (!reabertura.aceito()) {
                    return reabertura;
                }
                enviados = 0;
            }
        }
        // Reached when the channel is closed before the first write, or still reports closed after
        // a reopen was accepted.
        pedidoPendente = null;
        payloadPendente = new byte[0];
        estado = Estado.DESCONECTADA;
        return registrar(false, "o cano se fechou antes de escrever: nada foi enviado, e "
                + "a loja pode tentar de novo quando reconectar");
    }

    /** Prazo do pedido estourou: reenvia com a sequencia seguinte ou desiste. */
    private Resultado expirou() {
        PacoteSerialUsb.Tipo tipo = pedidoPendente;
        byte[] payload = payloadPendente;
        // Each resend takes a new sequence, so a late reply to the previous one no longer matches
        // and is counted in foraDaEspera.
        int proximoSeq = (sequencia + 1) & 0xFFFF;
        PacoteSerialUsb.Codificacao feito = PacoteSerialUsb.codificar(
                tipo, proximoSeq, payload, quadroMaximo);
        // The counter also includes short-write retries. With tentativas 2, the first timeout
        // makes it 1 and resends, the second makes it 2 and resends, and the third makes it 3 and
        // abandons, so there are at most two resends.
        tentativasUsadas++;
        if (tentativasUsadas > tentativas) {
            pedidoPendente = null;
            payloadPendente = new byte[0];
            estado = Estado.FALHA;
            return registrar(false, "a placa nao respondeu " + tipo + " em " + prazoMs
                    + " ms, e as " + tentativas + " tentativas do perfil acabaram: o pedido "
                    + "foi abandonado e nada foi gravado");
        }
        // Checked after the attempt count, so an exhausted request reports the timeout reason even
        // when re-encoding would also fail.
        if (!feito.ok()) {
            pedidoPendente = null;
            payloadPendente = new byte[0];
            estado = Estado.FALHA;
            return registrar(false, "nao deu para remontar o pedido que expirou: "
                    + feito.motivo());
        }
        Resultado reenvio = escrever(tipo, proximoSeq, payload, feito.bytes(), false);
        if (!reenvio.aceito()) {
            return reenvio;
        }
        // Adds a second history entry after the one from escrever and replaces motivo with the
        // attempt number.
        return registrar(true, "sem resposta de " + tipo + " em " + prazoMs + " ms: "
                + "tentativa " + tentativasUsadas + " de " + tentativas + " enviada (seq "
                + proximoSeq + ")");
    }

    /** Le em trechos de ate 8 bytes enquanto o cano entrega trechos cheios. */
    private void lerODisponivel() {
        // Other states have no open exchange, so nothing is read.
        if (estado != Estado.AGUARDANDO && estado != Estado.PRONTA) {
            return;
        }
        byte[] trechoMaximo = new byte[8];
        while (true) {
            int livre = acumulador.length - bytesPendentes;
            // Checked before each read, so the discard happens only when the buffer was already
            // full on entry, after processarBuffer had its chance to decode it.
            if (livre <= 0) {
                // Acumulador cheio sem quadro: tudo o que estava nele e descartado.
                bytesPendentes = 0;
                foraDaEspera++;
                registrar(false, "a fila de bytes da ponte encheu ("
                        + acumulador.length + " bytes) sem virar quadro: o lixo acumulado "
                        + "foi descartado");
                return;
            }
            // Reads at most 8 bytes and never more than the free space: with 20 bytes free, reads
            // go 8, 8, 4.
            int espaco = Math.min(livre, trechoMaximo.length);
            byte[] trecho = new byte[espaco];
            int lidos;
            try {
                lidos = transporte.ler(trecho);
            } catch (RuntimeException falha) {
                // The failure sets FALHA, which also stops processarBuffer from decoding on this
                // call.
                falhaDoTransporte("ler", falha);
                return;
            }
            // Zero or negative means there is nothing more to read now.
            if (lidos <= 0) {
                return;
            }
            // Clamped in case the transport reports more bytes than the array holds.
            int recebidos = Math.min(lidos, espaco);
            System.arraycopy(trecho, 0, acumulador, bytesPendentes, recebidos);
            bytesPendentes += recebidos;
            // A short chunk means the transport had no more bytes; a full chunk may mean more are
            // waiting, so the loop reads again, unless the buffer is now full and must be decoded.
            if (recebidos < espaco || bytesPendentes == acumulador.length) {
                return;
            }
        }
    }

    /** Decodifica o acumulador ate achar a resposta do pedido em voo ou faltar bytes. */
    private Processamento processarBuffer() {
        Processamento res = new Processamento();
        // Stops when the buffer empties or a transport failure has moved the state away.
        while (bytesPendentes > 0 && (estado == Estado.AGUARDANDO || estado == Estado.PRONTA)) {
            PacoteSerialUsb.Decodificacao decodificacao =
                    PacoteSerialUsb.decodificar(acumulador, bytesPendentes, quadroMaximo);
            // A partial frame stays in the buffer until more bytes arrive.
            if (decodificacao.sorte() == PacoteSerialUsb.Sorte.INCOMPLETO) {
                return res;
            }
            int consumir = decodificacao.consumir();
            // Rejected bytes are dropped and their reason kept; when several are rejected, only
            // the last reason survives.
            if (decodificacao.sorte() == PacoteSerialUsb.Sorte.DESCARTAR) {
                res.descartado = decodificacao.motivo();
                descartar(consumir);
                continue;
            }
            PacoteSerialUsb pacote = decodificacao.pacote();
            descartar(consumir);
            // Frames of another type or sequence leave the buffer but are counted, which includes
            // late replies to sequences replaced by a resend.
            if (!pacote.respondeA(pedidoPendente) || pacote.sequencia() != sequenciaPendente) {
                foraDaEspera++;
                continue;
            }
            // Stamped with the relogio time at decoding, not when the bytes arrived.
            ultimaResposta = new Resposta(pacote, relogio.agoraMillis());
            res.respondida = pacote.tipo();
            res.motivo = "a placa respondeu " + pacote.tipo() + " (seq "
                    + pacote.sequencia() + "): "
                    + (ultimaResposta.texto() == null
                    ? pacote.payloadBytes() + " bytes de corpo"
                    : "\"" + ultimaResposta.texto() + "\"");
            pedidoPendente = null;
            payloadPendente = new byte[0];
            sequenciaPendente = 0;
            prazoLimiteMs = -1L;
            tentativasUsadas = 0;
            estado = Estado.PRONTA;
            // Returns on the first match; bytes after it stay in the buffer for the next
            // inspecionar.
            return res;
        }
        return res;
    }

    private void descartar(int n) {
        // Clamps n to 0..bytesPendentes and slides the rest to the front: with 10 pending and n 4,
        // bytes 4..9 move to 0..5 and 6 remain.
        int consumir = Math.min(Math.max(n, 0), bytesPendentes);
        int restam = bytesPendentes - consumir;
        if (restam > 0) {
            System.arraycopy(acumulador, consumir, acumulador, 0, restam);
        }
        bytesPendentes = restam;
    }

    /**
     * Clears the pending fields but leaves estado to the caller; abrir uses it after it has
     * already set PRONTA.
     */
    private void limparPedidoEmVoo() {
        pedidoPendente = null;
        payloadPendente = new byte[0];
        sequenciaPendente = 0;
        prazoLimiteMs = -1L;
        tentativasUsadas = 0;
    }

    /**
     * Drops the pending request so enviar does not keep refusing after a failure; tentativasUsadas
     * and sequenciaPendente keep their values, and the message carries only the exception's class
     * name.
     */
    private Resultado falhaDoTransporte(String operacao, RuntimeException falha) {
        pedidoPendente = null;
        payloadPendente = new byte[0];
        prazoLimiteMs = -1L;
        estado = Estado.FALHA;
        return registrar(false, "o transporte do USB-C falhou ao " + operacao + " ("
                + falha.getClass().getSimpleName() + "): a ponte parou, mas o app "
                + "continua contando as visitas");
    }

    /**
     * Records the state label as it is at the moment of the call, so each caller sets estado
     * first; motivo is always replaced, while the history stops growing at 64 entries.
     */
    private Resultado registrar(boolean aceito, String motivo) {
        this.motivo = motivo;
        if (historico.size() < 64) {
            historico.add(nomeDoEstado() + ": " + motivo);
        }
        return new Resultado(aceito, estado, motivo);
    }

    /**
     * Labels used in history entries and in the fallback message of inspecionar; FALHA and any
     * unnamed constant share the failure label.
     */
    public String nomeDoEstado() {
        switch (estado) {
            case FECHADA: return "fechada";
            case DESATIVADA: return "desativada pela loja";
            case SEM_PERMISSAO: return "sem permissao de USB";
            case SEM_PERIFERICO: return "sem periferico no conector";
            case SEM_PORTA: return "sem porta serial neste aparelho";
            case PRONTA: return "pronta";
            case AGUARDANDO: return "esperando a placa";
            case DESCONECTADA: return "desconectada no meio do caminho";
            case FALHA:
            default: return "com falha";
        }
    }

    @Override
    public String toString() {
        return "PonteDeSinalUsb{" + nomeDoEstado() + " seq=" + sequencia
                + " pendente=" + pedidoPendente + " tentativas=" + tentativasUsadas
                + "/" + tentativas + " prazo=" + prazoMs + "ms}";
    }

    /** Estado explicito do ciclo. */
    public enum Estado {
        FECHADA,
        DESATIVADA,
        SEM_PERMISSAO,
        SEM_PERIFERICO,
        SEM_PORTA,
        PRONTA,
        AGUARDANDO,
        DESCONECTADA,
        FALHA
    }

    /** Resultado de uma chamada: aceitou ou nao, e por que, e em que estado caiu. */
    public static final class Resultado {
        private final boolean aceito;
        private final Estado estado;
        private final String motivo;

        Resultado(boolean aceito, Estado estado, String motivo) {
            this.aceito = aceito;
            this.estado = estado;
            this.motivo = motivo;
        }

        public boolean aceito() {
            return aceito;
        }

        public Estado estado() {
            return estado;
        }

        public String motivo() {
            return motivo;
        }

        @Override
        public String toString() {
            return "Resultado{" + (aceito ? "aceito " : "recusa ") + estado + " -- " + motivo + "}";
        }
    }

    /** A ultima resposta casada com um pedido (o pedido ja foi consumido). */
    public static final class Resposta {
        private final PacoteSerialUsb.Tipo tipo;
        private final int sequencia;
        private final String texto;
        private final byte[] corpo;
        private final long chegadaMs;

        Resposta(PacoteSerialUsb pacote, long chegadaMs) {
            this.tipo = pacote.tipo();
            this.sequencia = pacote.sequencia();
            this.texto = pacote.payloadComoTexto();
            this.corpo = pacote.payload();
            this.chegadaMs = chegadaMs;
        }

        public PacoteSerialUsb.Tipo tipo() {
            return tipo;
        }

        public int sequencia() {
            return sequencia;
        }

        /** O corpo como texto, ou {@code null} quando o pacote nao o entrega como texto. */
        public String texto() {
            return texto;
        }

        public byte[] corpo() {
            // Returns a fresh copy on each call, so callers cannot change the stored body.
            return corpo.clone();
        }

        public long chegadaMs() {
            return chegadaMs;
        }

        @Override
        public String toString() {
            return "Resposta{" + tipo + " seq=" + sequencia + " "
                    + (texto == null ? corpo.length + "B" : "\"" + texto + "\"") + "}";
        }
    }

    /** O que uma passada pelo acumulador encontrou. */
    private static final class Processamento {
        /**
         * Reason of the last rejected frame in the pass, or null.
         */
        private String descartado;
        /**
         * Message for a matched reply, set together with respondida.
         */
        private String motivo;
        /**
         * Type of the matched reply; non-null means the pending request was answered and cleared.
         */
        private PacoteSerialUsb.Tipo respondida;
    }
}
