/*
 * Fetches a signed update announcement over HTTP, checks it with the verifier and turns every
 * outcome into one ResultadoDaConferencia. conferir opens the connection, sorts by status, reads
 * the body under a 64 KiB cap and hands it to classificar, which verifies it and writes the raw
 * bytes to the cache only after a successful verification. When no usable announcement arrives
 * (network failure, 404/410, other non-2xx status), semAnuncio re-verifies the bytes last cached
 * and, if they pass, answers with them. Leitura carries which installed identity the announcement
 * is compared against, and the connection is always disconnected in a finally block.
 */
package br.com.drateza.eco.atualizacao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Le o anuncio assinado do canal e classifica o que vier.
 *
 * <p>Um corpo 2xx lido ate o teto vai para o {@link VerificadorDeCanal}; so o
 * anuncio conferido e guardado no cache. Resposta {@code 404} ou {@code 410}
 * vira {@code CANAL_NAO_PUBLICADO}, e do corpo de erro da gateway so os sintomas
 * {@code not_found} e {@code no_release} aparecem na frase; o corpo nunca e
 * repetido. Outros status, ou falha de rede, viram {@code SEM_REDE}.</p>
 *
 * <p>Sem anuncio novo do gateway, o ultimo anuncio guardado neste aparelho e
 * conferido de novo e, se conferir, e ele que manda, com um aviso de anuncio
 * velho. O cache nunca e apagado aqui.</p>
 */
public final class ClienteDeCanal {
    /** Prazo de conexao, em milissegundos. */
    public static final int PRAZO_CONEXAO_MS = 4000;

    /** Prazo de leitura, em milissegundos. */
    public static final int PRAZO_LEITURA_MS = 6000;

    /** Tipo pedido no cabecalho Accept. */
    private static final String PEDIDO_ACEITO = "application/json";

    /**
     * Sent as the User-Agent header by abrir on every request.
     */
    public static final String PEDIDO_USER_AGENT = "DrateZa Eco";

    /** Campos do manifesto: recusa num deles veio de um anuncio cuja assinatura ja conferiu. */
    private static final String[] CAMPOS_DO_MANIFESTO = {"appId", "channel", "versionCode", "versionName",
            "apkUrl", "sha256", "sizeBytes", "publishedAt", "minVersionCode",
            "releaseNotes"};

    /**
     * Already validated by enderecoPermitido before assignment, so abrir never sees a rejected
     * address.
     */
    private final String endereco;
    /**
     * Shared by classificar and semAnuncio, so fresh and cached bytes pass the same verification.
     */
    private final VerificadorDeCanal verificador;
    /**
     * Written only in classificar after verification succeeds, and read only in semAnuncio.
     */
    private final CacheDoCanal cache;

    /**
     * Checks run in order verifier, cache, address, so a null verifier is reported as
     * IllegalArgumentException even when the address is also bad; an address failure throws
     * RecusaCanal instead.
     */
    public ClienteDeCanal(final String endereco, final VerificadorDeCanal verificador, final CacheDoCanal cache) {
        if (verificador == null) {
            throw new IllegalArgumentException("o verificador do canal nao pode ser nulo");
        }
        if (cache == null) {
            throw new IllegalArgumentException("o cache do canal nao pode ser nulo");
        }
        if (!enderecoPermitido(endereco)) {
            throw new RecusaCanal("o endereco do manifesto nao e permitido: cifrado (https), ou volta-para-si-mesmo em http para a bancada; sem consulta, sem fragmento, sem usuario na URL");
        }
        this.endereco = endereco;
        this.verificador = verificador;
        this.cache = cache;
    }

    /** O cliente de verdade: endereco do gateway, verificador do app e o cache na pasta privada. */
    public static ClienteDeCanal doApp(final File pastaPrivada) {
        // Production wiring: the address comes from PlanejadorDeCanal, so it must pass the same
        // scheme and host rules as any other address.
        return new ClienteDeCanal(PlanejadorDeCanal.enderecoDoManifesto(), VerificadorDeCanal.doApp(),
                new CacheDoCanal(pastaPrivada));
    }

    public String endereco() {
        return endereco;
    }

    /** A linha que mostra o endereco, o cache e os prazos. */
    public String paraExibir() {
        return "canal: " + endereco + " | " + cache.paraExibir() + " | prazos " + PRAZO_CONEXAO_MS + "/"
                + PRAZO_LEITURA_MS + " ms";
    }

    /** Conecta, le e classifica. Onde o versionCode instalado e um numero so. */
    public ResultadoDaConferencia conferir(final int versionCodeInstalado) {
        // The numeric path leaves Leitura.instalado null, which makes novidade and
        // fraseSemNovidade compare by versionCode.
        return conferir(new Leitura(versionCodeInstalado));
    }

    /**
     * Conecta, le e classifica contra a identidade completa do que esta instalado.
     * Sem versao instalada, compara contra {@link VersaoDoApp#NADA}. A consulta e
     * bloqueante.
     */
    public ResultadoDaConferencia conferir(final VersaoDoApp instalado) {
        // A null installed version becomes VersaoDoApp.NADA, so Leitura never holds a null
        // identity on this path.
        return conferir(new Leitura(instalado == null ? VersaoDoApp.NADA : instalado));
    }

    private ResultadoDaConferencia conferir(final Leitura leitura) {
        // Every result passes the start time through decorrido(...) to get milliseconds spent.
        final long inicio = System.currentTimeMillis();
        HttpURLConnection conexao = null;
        try {
            try {
                // Creating the connection can already throw IOException (for example, a bad URL),
                // which is reported as SEM_REDE like a refused connection.
                conexao = abrir();
            } catch (IOException falhaRede) {
                return semAnuncio(ResultadoDaConferencia.Estado.SEM_REDE, leitura, inicio, "o canal nao respondeu ("
                        + falhaRede.getClass().getSimpleName() + ")");
            }
            final int status;
            try {
                // getResponseCode is where connect and header read actually happen, so timeouts
                // from PRAZO_CONEXAO_MS and PRAZO_LEITURA_MS surface here.
                status = conexao.getResponseCode();
            } catch (IOException falhaRede) {
                return semAnuncio(ResultadoDaConferencia.Estado.SEM_REDE, leitura, inicio, "o canal nao respondeu ("
                        + falhaRede.getClass().getSimpleName() + ")");
            }
            // 404 and 410 mean the channel has nothing published; the phrase gets at most a
            // recognised symptom, never the error body itself.
            if (status == 404 || status == 410) {
                final String quadro = descreverErroDaGateway(conexao);
                return semAnuncio(ResultadoDaConferencia.Estado.CANAL_NAO_PUBLICADO, leitura, inicio,
                        "o gateway respondeu " + status + quadro);
            }
            // Any other non-2xx status, such as 500 or 302 when redirects are not followed, is
            // treated like a network failure so the cached announcement can still answer.
            if (status < 200 || status >= 300) {
                return semAnuncio(ResultadoDaConferencia.Estado.SEM_REDE, leitura, inicio,
                        "o gateway respondeu " + status + " sem entregar anuncio"
                                + descreverErroDaGateway(conexao));
            }
            final byte[] bytes;
            try {
                // A body of exactly 65536 bytes is accepted; anything larger throws
                // CorpoGrandeDemais before verification.
                bytes = lerTetado(conexao.getInputStream(), VerificadorDeCanal.LIMITE_CORPO_MANIFESTO);
            } catch (CorpoGrandeDemais tetoou) {
                // Oversize and empty bodies are reported as RESPOSTA_INVALIDA directly, without
                // consulting the cache, unlike the network paths that go through semAnuncio.
                return new ResultadoDaConferencia(ResultadoDaConferencia.Estado.RESPOSTA_INVALIDA,
                        ResultadoDaConferencia.Assinatura.NAO_CONFERIDA, null, false,
                        "o corpo veio maior que o teto de " + VerificadorDeCanal.LIMITE_CORPO_MANIFESTO
                                + " bytes (por volta de " + tetoou.bytesLidos + "), entao nada foi lido",
                        decorrido(inicio));
            } catch (IOException falhaRede) {
                return semAnuncio(ResultadoDaConferencia.Estado.SEM_REDE, leitura, inicio,
                        "o canal nao respondeu (" + falhaRede.getClass().getSimpleName() + ")");
            }
            if (bytes.length == 0) {
                return new ResultadoDaConferencia(ResultadoDaConferencia.Estado.RESPOSTA_INVALIDA,
                        ResultadoDaConferencia.Assinatura.NAO_CONFERIDA, null, false,
                        "o gateway respondeu " + status + " sem corpo nenhum",
                        decorrido(inicio));
            }
            return classificar(bytes, leitura, inicio);
        } finally {
            if (conexao != null) {
                // Runs on every return path above, including the early ones, so no connection is
                // left open.
                conexao.disconnect();
            }
        }
    }

    /** Assinatura recusada e corpo rejeitado nao sao a mesma coisa: as frases e o cache nao podem se misturar. */
    private ResultadoDaConferencia classificar(final byte[] bytes, final Leitura leitura, final long inicio) {
        final ManifestoEco manifesto;
        try {
            // Verification precedes both the novelty check and the cache write, so unverified
            // bytes never reach the cache.
            manifesto = verificador.verificarManifesto(bytes);
        } catch (RecusaCanal recusa) {
            // A refusal in a manifest field keeps Assinatura.CONFERIDA but still yields
            // Estado.RESPOSTA_INVALIDA; only a refusal in signature yields ASSINATURA_RECUSADA.
            final ResultadoDaConferencia.Assinatura assinatura = assinaturaDaRecusa(recusa);
            final boolean temAssinaturaRecusada = assinatura == ResultadoDaConferencia.Assinatura.RECUSADA;
            final ResultadoDaConferencia.Estado estado = temAssinaturaRecusada
                    ? ResultadoDaConferencia.Estado.ASSINATURA_RECUSADA
                    : ResultadoDaConferencia.Estado.RESPOSTA_INVALIDA;
            // A rejected signature uses the verifier's own message; other refusals use the
            // exception's toString, prefixed so the phrase says the body was unusable.
            final String frase = temAssinaturaRecusada ? recusa.getMessage()
                    : "o anuncio que chegou nao e aproveitavel: " + recusa;
            return new ResultadoDaConferencia(estado, assinatura, null, false, frase, decorrido(inicio));
        }
        final boolean temNovidade = leitura.novidade(manifesto);
        // The cache stores the raw verified bytes, not the parsed manifest, which is why
        // semAnuncio verifies them again on read.
        cache.gravar(bytes);
        return new ResultadoDaConferencia(temNovidade ? ResultadoDaConferencia.Estado.NOVIDADE
                : ResultadoDaConferencia.Estado.JA_ATUALIZADO,
                ResultadoDaConferencia.Assinatura.CONFERIDA, manifesto, false,
                temNovidade ? "anuncio assinado lido do gateway" : leitura.fraseSemNovidade(manifesto),
                decorrido(inicio));
    }

    /**
     * Recusa no campo {@code signature} recusa a assinatura; recusa num campo do
     * manifesto veio com a assinatura conferida; o resto nao chegou a conferir.
     */
    private static ResultadoDaConferencia.Assinatura assinaturaDaRecusa(final RecusaCanal recusa) {
        // The field name reported by the verifier decides the Assinatura value, so renaming a
        // field in the verifier without updating CAMPOS_DO_MANIFESTO silently downgrades it to
        // NAO_CONFERIDA.
        final String campo = recusa.campo();
        if ("signature".equals(campo)) {
            return ResultadoDaConferencia.Assinatura.RECUSADA;
        }
        for (int i = 0; i < CAMPOS_DO_MANIFESTO.length; i++) {
            if (CAMPOS_DO_MANIFESTO[i].equals(campo)) {
                return ResultadoDaConferencia.Assinatura.CONFERIDA;
            }
        }
        return ResultadoDaConferencia.Assinatura.NAO_CONFERIDA;
    }

    /** Sem anuncio novo neste teste, o resultado pede o anuncio guardado neste aparelho. */
    private ResultadoDaConferencia semAnuncio(final ResultadoDaConferencia.Estado estado, final Leitura leitura,
            final long inicio, final String frase) {
        // A null return means nothing is cached on this device; the original state and phrase are
        // returned with SEM_RESPOSTA.
        final byte[] cacheados = cache.ler();
        if (cacheados == null) {
            return new ResultadoDaConferencia(estado, ResultadoDaConferencia.Assinatura.SEM_RESPOSTA, null, false,
                    frase, decorrido(inicio));
        }
        final ManifestoEco cacheado;
        try {
            // Cached bytes are verified again on each read instead of being trusted because they
            // were verified when written.
            cacheado = verificador.verificarManifesto(cacheados);
        } catch (RecusaCanal recusa) {
            return new ResultadoDaConferencia(estado, assinaturaDaRecusa(recusa), null, false,
                    frase + "; e o anuncio guardado neste aparelho tambem nao conferiu",
                    decorrido(inicio));
        }
        final boolean temNovidade = leitura.novidade(cacheado);
        // The cached manifest is compared against the current installed version, so an
        // announcement cached before an update can now report JA_ATUALIZADO; the true flag marks
        // the answer as coming from the cache.
        return new ResultadoDaConferencia(temNovidade ? ResultadoDaConferencia.Estado.NOVIDADE
                : ResultadoDaConferencia.Estado.JA_ATUALIZADO,
                ResultadoDaConferencia.Assinatura.CONFERIDA, cacheado, true,
                frase + "; mostrados aqui sao o ultimo anuncio conferido neste aparelho",
                decorrido(inicio));
    }

    private HttpURLConnection abrir() throws IOException {
        final HttpURLConnection conexao = (HttpURLConnection) new URL(endereco).openConnection();
        conexao.setRequestMethod("GET");
        conexao.setConnectTimeout(PRAZO_CONEXAO_MS);
        conexao.setReadTimeout(PRAZO_LEITURA_MS);
        // Disables HTTP-level caching so each check asks the gateway; the only fallback is
        // CacheDoCanal.
        conexao.setUseCaches(false);
        conexao.setRequestProperty("User-Agent", PEDIDO_USER_AGENT);
        conexao.setRequestProperty("Accept", PEDIDO_ACEITO);
        return conexao;
    }

    /**
     * Le o corpo ate o fluxo acabar ou o teto estourar. Passado o teto, o
     * excedente e so contado, ate 1 MiB, e o corpo e recusado.
     */
    private static byte[] lerTetado(final InputStream fluxo, final int teto) throws IOException {
        final ByteArrayOutputStream corpo = new ByteArrayOutputStream(4096);
        final byte[] pedaco = new byte[8192];
        long excedente = 0;
        int lidoTotal = 0;
        // Loop continues while the total is at most the cap: with 8192-byte reads and cap 65536,
        // eight full reads reach 65536, and a ninth read returning data pushes the total to 73728
        // and ends the loop over the cap.
        while (lidoTotal <= teto) {
            final int lido = fluxo.read(pedaco);
            // read returns -1 at end of stream; 0 can only happen for an empty buffer, so both end
            // the loop.
            if (lido <= 0) {
                break;
            }
            corpo.write(pedaco, 0, lido);
            lidoTotal += lido;
        }
        if (lidoTotal > teto) {
            // Drains the rest without storing it, only to report a size, and stops once the
            // overflow passes 1 MiB so an endless stream cannot keep the thread reading.
            for (;;) {
                final int lido = fluxo.read(pedaco);
                if (lido <= 0) {
                    break;
                }
                excedente += lido;
                if (excedente > 1048576L) {
                    break;
                }
            }
            // The reported count is stored bytes plus drained bytes, so it is at least the real
            // size up to that 1 MiB limit.
            throw new CorpoGrandeDemais(lidoTotal + excedente);
        }
        return corpo.toByteArray();
    }

    /**
     * Le os primeiros bytes do erro para reconhecer um sintoma conhecido da
     * gateway, sem repetir o corpo na frase nem trazer para dentro da cara um
     * {@code message} que possa conter qualquer coisa.
     */
    private static String descreverErroDaGateway(final HttpURLConnection conexao) {
        String resultado = "";
        try {
            // getErrorStream may return null when there is no error body, which gives an empty
            // suffix.
            final InputStream fluxo = conexao.getErrorStream();
            if (fluxo == null) {
                return resultado;
            }
            // Reuses lerTetado with a 2048-byte cap; a larger error body throws CorpoGrandeDemais,
            // an IOException, and the catch below turns it into an empty suffix.
            final String corpo = new String(lerTetado(fluxo, 2048), StandardCharsets.UTF_8);
            // not_found is checked first, so a body containing both symptoms reports only
            // not_found.
            if (corpo.indexOf("not_found") >= 0) {
                resultado = " com not_found";
            } else if (corpo.indexOf("no_release") >= 0) {
                resultado = " com no_release";
            }
        } catch (IOException semFrase) {
            resultado = "";
        }
        return resultado;
    }

    private static long decorrido(final long inicio) {
        final long agora = System.currentTimeMillis();
        // Clamps to 0 if the wall clock moves backwards between start and end.
        return agora - inicio < 0 ? 0 : agora - inicio;
    }

    /**
     * HTTPS e aceito, HTTP so em volta-para-si-mesmo; consulta, fragmento e
     * usuario na URL nunca sao aceitos.
     */
    private static boolean enderecoPermitido(final String endereco) {
        boolean ok = false;
        if (endereco != null && endereco.length() != 0) {
            final URI uri;
            try {
                uri = new URI(endereco);
            } catch (URISyntaxException invalida) {
                return ok;
            }
            if (uri.isAbsolute() && uri.getHost() != null) {
                if (uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null) {
                    final String esquema = uri.getScheme().toLowerCase(Locale.ROOT);
                    if ("https".equals(esquema)) {
                        ok = true;
                    } else if ("http".equals(esquema) && uri.getHost().indexOf("127.") == 0) {
                        ok = true;
                    } else if ("http".equals(esquema) && ("localhost".equals(uri.getHost()) || "::1".equals(uri.getHost())
                            || "[::1]".equals(uri.getHost()))) {
                        // o URI devolve o IPv6 entre colchetes
                        ok = true;
                    }
                }
            }
        }
        return ok;
    }

    /** Como se comparou: versionCode numerico, ou identidade completa do app instalado. */
    private static final class Leitura {
        /**
         * Meaningful only when instalado is null; the VersaoDoApp constructor sets it to 0 and it
         * is then never read.
         */
        private final int codigo;
        private final VersaoDoApp instalado;

        Leitura(final int codigo) {
            this.codigo = codigo;
            this.instalado = null;
        }

        Leitura(final VersaoDoApp instalado) {
            this.codigo = 0;
            this.instalado = instalado;
        }

        boolean novidade(final ManifestoEco manifesto) {
            // Chooses the ManifestoEco overload by which constructor built this Leitura.
            return instalado == null ? manifesto.eMaisNovaQue(codigo) : manifesto.eMaisNovaQue(instalado);
        }

        String fraseSemNovidade(final ManifestoEco manifesto) {
            if (instalado != null) {
                // An identity that was not read is never called older or equal; the phrase says
                // the comparison did not happen.
                if (!instalado.estaPresente()) {
                    return "o anuncio conferido nao foi comparado: a versao deste aparelho nao foi lida";
                }
                return manifesto.anunciaVersaoMaisAntigaQue(instalado)
                        ? "o gateway anuncia uma versao mais antiga do que a que esta instalada"
                        : "o gateway anuncia a versao que ja esta aqui";
            }
            // In numeric mode anything that is not the same versionCode is described as older,
            // since this phrase is used only when there is no novelty.
            return manifesto.eAVersaoQueJaExiste(codigo)
                    ? "o gateway anuncia a versao que ja esta aqui"
                    : "o gateway anuncia uma versao mais antiga do que a que esta instalada";
        }
    }

    /** Corpo acima do teto: leva quantos bytes foram contados. */
    private static final class CorpoGrandeDemais extends IOException {
        private static final long serialVersionUID = 1L;
        /**
         * Approximate size used only in the oversize phrase.
         */
        private final long bytesLidos;

        CorpoGrandeDemais(final long bytesLidos) {
            this.bytesLidos = bytesLidos;
        }
    }
}
