/*
 * Builds, checks and writes back calibration profiles for each reception source, where each Chave
 * constant fixes a disk suffix, a range, a house default and the sources it applies to. deChaves
 * reads raw strings stored under "perfil_" + source key + "_" + suffix and parses each one with
 * leNumero or leLigado. A value that can't be used falls back to its default, and the reason is
 * recorded. ordenar then looks for contradictions between keys and turns each into a warning
 * without changing any value. validar and pedidosDaSondagem follow the same path: they merge a
 * candidate into the configuration, rebuild it through deChaves and refuse it if ordenar reports
 * anything. paraChaves and linhasDaTela turn a finished profile back into disk pairs and screen
 * rows, in enum order.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Perfil de calibragem de uma fonte de recepção: os números que a loja pode
 * ajustar, cada um com faixa, padrão da casa e motivo do valor vigente.
 *
 * Valor ausente, vazio, torto ou fora da faixa não é aproximado: volta ao
 * padrão da casa e o motivo aparece na linha da tela.
 */
public final class PerfilDeCalibragem
{
    /**
     * Prefix of every profile disk key; it differs from PREFIXO_SONDAGEM, so temSondagem never
     * counts profile keys as probe suggestions.
     */
    public static final String PREFIXO = "perfil_";
    /**
     * Cap on the worst-case serial wait, which ordenar computes as prazo × (tentativas + 1); with
     * the defaults that is 800 × 3 = 2400 ms.
     */
    public static final long ESPERA_SERIAL_MAXIMA_MS = 15_000L;

    /**
     * Lower bound of the RSSI_PISO range.
     */
    public static final int DBM_MIUDO = -120;

    public static final int DBM_GRUDO = 0;

    /**
     * Extra probe suffixes that no Chave has; chavesDeSondagemDe appends them after the per-key
     * probe keys.
     */
    public static final String SUFIXO_INSTANTE = "instante_ms";
    public static final String SUFIXO_CONFIABILIDADE = "confiabilidade";
    public static final String PREFIXO_SONDAGEM = "sondagem_";

    /**
     * The maps and the set are built in deChaves and hold entries only for keys that belong to
     * fonte; nothing in this class changes them after construction.
     */
    private final FonteDeCalibragem fonte;
    private final Map<Chave, Long> valores;
    private final Map<Chave, String> motivos;
    private final Set<Chave> ajustadas;
    /**
     * Contradiction messages computed once by ordenar from the final values.
     */
    private final List<String> avisos;

    private PerfilDeCalibragem(FonteDeCalibragem fonte, Map<Chave, Long> valores,
                               Map<Chave, String> motivos, Set<Chave> ajustadas, List<String> avisos)
    {
        this.fonte = fonte;
        this.valores = valores;
        this.motivos = motivos;
        this.ajustadas = ajustadas;
        this.avisos = avisos;
    }

    /** Chave de disco: prefixo, chave da fonte e sufixo da chave. */
    public static String chaveDeDisco(FonteDeCalibragem fonte, Chave chave)
    {
        // For a source key k and TENTATIVAS this gives "perfil_" + k + "_tentativas";
        // deChaveDeDisco reverses it.
        return PREFIXO + fonte.chave() + "_" + chave.sufixo;
    }

    /**
     * O caminho inverso de {@link #chaveDeDisco}: devolve a dupla
     * {@code (fonte, chave)} que a chave de disco representa, {@code null} se não
     * for de perfil.
     */
    public static PontoDePerfil deChaveDeDisco(String chaveDisco)
    {
        if (chaveDisco == null)
        {
            return null;
        }

        // Surrounding spaces are dropped, but the match itself is case-sensitive.
        String procurada = chaveDisco.trim();
        if (!procurada.startsWith(PREFIXO))
        {
            return null;
        }

        // A primeira fonte, na ordem do enum, cujo prefixo casa decide o resultado.
        FonteDeCalibragem[] fontes = FonteDeCalibragem.values();
        for (FonteDeCalibragem fonte : fontes)
        {
            String comFonte = PREFIXO + fonte.chave() + "_";
            if (!procurada.startsWith(comFonte))
            {
                continue;
            }

            // Whatever follows the source part must equal a suffix exactly; the key must also
            // belong to that source, otherwise the loop rejects it.
            String sufixo = procurada.substring(comFonte.length());
            for (Chave chave : Chave.values())
            {
                if (chave.sufixo.equals(sufixo) && chave.pertence(fonte))
                {
                    return new PontoDePerfil(fonte, chave);
                }
            }
            // Once a source prefix has matched, a failed suffix ends the search with null; later
            // sources in the enum are not tried.
            return null;
        }

        return null;
    }

    /**
     * Uma chave de perfil decomposta: a fonte e a chave dentro dela.
     * Devolvida por {@link #deChaveDeDisco}.
     */
    public static final class PontoDePerfil
    {
        private final FonteDeCalibragem fonte;
        private final Chave chave;

        /**
         * Package-private, so outside the package instances come only from deChaveDeDisco.
         */
        PontoDePerfil(FonteDeCalibragem fonte, Chave chave)
        {
            this.fonte = fonte;
            this.chave = chave;
        }

        public FonteDeCalibragem fonte()
        {
            return fonte;
        }

        public Chave chave()
        {
            return chave;
        }

        @Override
        public String toString()
        {
            // Prints the source key and the suffix, not the full disk key.
            return fonte.chave() + "/" + chave.sufixo;
        }
    }

    /** Perfil só com os padrões da casa. */
    public static PerfilDeCalibragem padraoDe(FonteDeCalibragem fonte)
    {
        // With an empty map every key takes the "not on disk" branch, so all values are defaults.
        // The default ranges were checked and all pass ordenar, so the warning list is empty.
        return deChaves(fonte, Collections.<String, String>emptyMap());
    }

    /**
     * Monta o perfil a partir da configuração. Valor ausente, vazio, torto ou
     * fora da faixa volta ao padrão da casa com motivo anotado; as contradições
     * entre os números viram avisos.
     */
    public static PerfilDeCalibragem deChaves(FonteDeCalibragem fonte, Map<String, String> pedidos)
    {
        // The input is copied, so later changes by the caller can't affect this build; a null map
        // counts as empty.
        Map<String, String> cruas = pedidos == null
                ? new HashMap<String, String>()
                : new HashMap<String, String>(pedidos);

        Map<Chave, Long> valores = new EnumMap<Chave, Long>(Chave.class);
        Map<Chave, String> motivos = new EnumMap<Chave, String>(Chave.class);
        Set<Chave> ajustadas = EnumSet.noneOf(Chave.class);

        for (Chave chave : Chave.values())
        {
            if (!chave.pertence(fonte))
            {
                continue;
            }

            // Only the exact disk key of this source is read, so keys of other sources in the same
            // map are ignored.
            String textoCru = cruas.get(chaveDeDisco(fonte, chave));
            // A key counts as adjusted whenever it is present, even when its text is empty or
            // invalid and the default won.
            if (textoCru != null)
            {
                ajustadas.add(chave);
            }

            if (chave.ehLigado())
            {
                valores.put(chave, leLigado(fonte, chave, textoCru, motivos));
            }
            else
            {
                valores.put(chave, leNumero(fonte, chave, textoCru, motivos));
            }
        }

        // Warnings come from the repaired values, so a rejected text never takes part in a
        // contradiction; only the default it fell back to does.
        return new PerfilDeCalibragem(fonte, valores, motivos, ajustadas,
                ordenar(fonte, valores));
    }

    public FonteDeCalibragem fonte()
    {
        return fonte;
    }

    /** Valor vigente, já consertado contra a faixa de casa. */
    public long valorDe(Chave chave)
    {
        Long valor = valores.get(chave);
        // A key outside this source has no entry, so it reports its house default, which is not
        // necessarily a meaningful number for this source.
        return valor == null ? chave.padrao : valor.longValue();
    }

    /** Motivo do valor vigente. */
    public String motivoDe(Chave chave)
    {
        String motivo = motivos.get(chave);
        // The fallback reason appears only for keys that don't belong to the source, because
        // deChaves records a reason for every key that does.
        return motivo == null ? fonte.nomeDeLoja() + " nao tem este numero" : motivo;
    }

    public boolean ajustada(Chave chave)
    {
        return ajustadas.contains(chave);
    }

    /** Brigas entre números da própria fonte, sem desligar nada. */
    public List<String> avisos()
    {
        // A read-only view of the internal list.
        return Collections.unmodifiableList(avisos);
    }

    public boolean temAviso()
    {
        return !avisos.isEmpty();
    }

    public int votosDeEntrada()
    {
        // The int casts in these getters can't overflow, because each value is either inside its
        // Chave range or equal to its default, and all of those fit in an int.
        return (int) valorDe(Chave.VOTOS_ENTRADA);
    }

    public long permanenciaMs()
    {
        return valorDe(Chave.PERMANENCIA_MS);
    }

    public long silencioMs()
    {
        return valorDe(Chave.SILENCIO_MS);
    }

    public long perdaMs()
    {
        return valorDe(Chave.PERDA_MS);
    }

    /** Limiar de entrada do detector de presenca. */
    public int rssiEntrada()
    {
        return (int) valorDe(Chave.RSSI_ENTRADA);
    }

    public int rssiSaida()
    {
        return (int) valorDe(Chave.RSSI_SAIDA);
    }

    /** Piso de ruido do detector de presenca. */
    public int rssiPiso()
    {
        return (int) valorDe(Chave.RSSI_PISO);
    }

    /** Janela da medicao de ruido. */
    public long janelaDeSondagemMs()
    {
        return valorDe(Chave.SONDAGEM_JANELA_MS);
    }

    /** Amostras minimas antes de a sondagem sugerir valores. */
    public int amostrasMinimasDeSondagem()
    {
        return (int) valorDe(Chave.SONDAGEM_AMOSTRAS);
    }

    /** Ponte serial do USB-C; o padrao e desligada. */
    public boolean ponteLigada()
    {
        // The value is guaranteed to be 0 or 1 by leLigado, so this is equivalent to a nonzero
        // test.
        return valorDe(Chave.PONTE_LIGADA) == 1L;
    }

    public long prazoSerialMs()
    {
        return valorDe(Chave.PRAZO_SERIAL_MS);
    }

    public int tentativasSerial()
    {
        return (int) valorDe(Chave.TENTATIVAS);
    }

    public int quadroMaximo()
    {
        return (int) valorDe(Chave.QUADRO_MAXIMO);
    }

    public long taxaDeBaud()
    {
        return valorDe(Chave.TAXA_BAUD);
    }

    /** Linhas da tela, na ordem das chaves. */
    public List<FilaDeCalibragem> linhasDaTela()
    {
        // One row for each key of the source, in Chave declaration order; each row carries range,
        // default, current value, the adjusted flag and the reason.
        List<FilaDeCalibragem> linhas = new ArrayList<FilaDeCalibragem>();
        for (Chave chave : Chave.values())
        {
            if (!chave.pertence(fonte))
            {
                continue;
            }
            linhas.add(new FilaDeCalibragem(
                    chaveDeDisco(fonte, chave),
                    chave.nome,
                    fonte.chave(),
                    chave.unidade,
                    chave.minimo,
                    chave.maximo,
                    chave.padrao,
                    valorDe(chave),
                    ajustada(chave),
                    chave.ehLigado(),
                    motivoDe(chave)));
        }
        return linhas;
    }

    /** Valores vigentes como chaves de disco, na ordem das chaves. */
    public Map<String, String> paraChaves()
    {
        // LinkedHashMap keeps enum order. Every value is in range or a default, so feeding this
        // map back into deChaves gives the same values, but every key then counts as adjusted.
        Map<String, String> pares = new LinkedHashMap<String, String>();
        for (Chave chave : Chave.values())
        {
            if (chave.pertence(fonte))
            {
                pares.put(chaveDeDisco(fonte, chave), String.valueOf(valorDe(chave)));
            }
        }
        return pares;
    }

    /** Chaves de disco com os padrões da casa. */
    public static Map<String, String> pedidosDePadrao(FonteDeCalibragem fonte)
    {
        // Every key of the source, holding its default as a decimal string.
        return padraoDe(fonte).paraChaves();
    }

    /** Chave de disco da sugestão da sondagem. */
    public static String chaveDeSondagem(FonteDeCalibragem fonte, Chave chave)
    {
        return PREFIXO_SONDAGEM + fonte.chave() + "_" + chave.sufixo;
    }

    /**
     * Overload for suffixes that don't belong to any Chave, such as SUFIXO_INSTANTE and
     * SUFIXO_CONFIABILIDADE.
     */
    public static String chaveDeSondagem(FonteDeCalibragem fonte, String sufixo)
    {
        return PREFIXO_SONDAGEM + fonte.chave() + "_" + sufixo;
    }

    /** Todas as chaves de disco do perfil da fonte. */
    public static List<String> chavesDePerfilDe(FonteDeCalibragem fonte)
    {
        List<String> chaves = new ArrayList<String>();
        for (Chave chave : Chave.values())
        {
            if (chave.pertence(fonte))
            {
                chaves.add(chaveDeDisco(fonte, chave));
            }
        }
        return chaves;
    }

    /** Chaves de sondagem da fonte, mais as de instante e de confiabilidade. */
    public static List<String> chavesDeSondagemDe(FonteDeCalibragem fonte)
    {
        List<String> chaves = new ArrayList<String>();
        for (Chave chave : Chave.values())
        {
            if (chave.pertence(fonte))
            {
                chaves.add(chaveDeSondagem(fonte, chave));
            }
        }
        // The timestamp and confidence keys come after the per-key probe keys, so
        // temSondagem(configuracao, fonte) also detects a probe that stored only these.
        chaves.add(chaveDeSondagem(fonte, SUFIXO_INSTANTE));
        chaves.add(chaveDeSondagem(fonte, SUFIXO_CONFIABILIDADE));
        return chaves;
    }

    public static boolean temSondagem(Map<String, String> configuracao)
    {
        if (configuracao == null || configuracao.isEmpty())
        {
            return false;
        }

        // This checks any source and any probe key, including the timestamp and confidence keys; a
        // key mapped to a null value still counts.
        for (String chave : configuracao.keySet())
        {
            if (chave != null && chave.startsWith(PREFIXO_SONDAGEM))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Mais estreito que {@link #temSondagem(Map)}: só considera as chaves de
     * sondagem da fonte.
     */
    public static boolean temSondagem(Map<String, String> configuracao, FonteDeCalibragem fonte)
    {
        if (configuracao == null || configuracao.isEmpty() || fonte == null)
        {
            return false;
        }

        // Unlike the broader overload, a key present with a null value doesn't count here.
        for (String chave : chavesDeSondagemDe(fonte))
        {
            if (configuracao.get(chave) != null)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Converte as sugestões da sondagem nas chaves de perfil equivalentes,
     * aceitando só as que passam por {@link #validar}.
     */
    public static Map<String, String> pedidosDaSondagem(Map<String, String> configuracao, FonteDeCalibragem fonte)
    {
        Map<String, String> pedidos = new LinkedHashMap<String, String>();
        if (configuracao == null || fonte == null)
        {
            return pedidos;
        }

        // A working copy in which accepted suggestions take the place of profile values, so each
        // later key is checked against the suggestions accepted before it in enum order. For
        // example, RSSI_SAIDA is checked against the suggested RSSI_ENTRADA if that was accepted.
        Map<String, String> trabalho = new HashMap<String, String>(configuracao);
        for (Chave chave : Chave.values())
        {
            if (!chave.pertence(fonte))
            {
                continue;
            }

            String crua = configuracao.get(chaveDeSondagem(fonte, chave));
            if (crua == null)
            {
                continue;
            }

            // The candidate goes in before validar runs; validar merges the same key again with
            // the parsed value, so contradictions are judged on what would really be stored.
            String guardada = trabalho.put(chaveDeDisco(fonte, chave), crua.trim());
            AceitacaoDeCalibragem aceitacao = validar(fonte, chave, trabalho, crua);
            if (aceitacao.aceita())
            {
                pedidos.put(chaveDeDisco(fonte, chave), crua.trim());
            }
            else if (guardada == null)
            {
                // A rejected suggestion leaves the working copy, so it cannot constrain the keys
                // checked after it; a stored profile value takes its place again.
                trabalho.remove(chaveDeDisco(fonte, chave));
            }
            else
            {
                trabalho.put(chaveDeDisco(fonte, chave), guardada);
            }
        }
        return pedidos;
    }

    /**
     * Valida o texto para a chave e confere se, junto com a configuração,
     * ele contradiz outro número do perfil.
     */
    public static AceitacaoDeCalibragem validar(FonteDeCalibragem fonte, Chave chave,
                                                                   Map<String, String> configuracao, String texto)
    {
        // A refusal, not an exception, for null arguments or for a key the source doesn't have.
        if (fonte == null || chave == null || !chave.pertence(fonte))
        {
            return AceitacaoDeCalibragem.recusa("chave que nao e de perfil: nada foi gravado");
        }

        // Parsing and range checks happen in AceitacaoDeCalibragem; if they refuse, that refusal
        // is returned as is and no cross-check runs.
        AceitacaoDeCalibragem aceitacao = chave.ehLigado()
                ? AceitacaoDeCalibragem.lerLigado(chave.nome, texto, chave.padrao)
                : AceitacaoDeCalibragem.lerNumero(chave.nome, chave.unidade, texto, chave.minimo, chave.maximo, chave.padrao);
        if (aceitacao.aceita())
        {
            // Works on a copy, so the caller's configuration is never touched.
            Map<String, String> juntas = new HashMap<String, String>();
            if (configuracao != null)
            {
                juntas.putAll(configuracao);
            }
            // The normalized text of the accepted value replaces the raw entry for this key.
            juntas.put(chaveDeDisco(fonte, chave), aceitacao.valorComoTexto());
            // numerosDe rebuilds the whole profile through deChaves, so invalid entries for other
            // keys count as their defaults here. For example, an entry of -80 with a stored exit
            // of -84 leaves a 4 dB gap, and the value is refused.
            List<String> avisos = ordenar(fonte, numerosDe(fonte, juntas));
            if (!avisos.isEmpty())
            {
                // Only the first contradiction is reported, even when several apply.
                return AceitacaoDeCalibragem.recusa(avisos.get(0) + ", nada foi gravado");
            }
        }
        return aceitacao;
    }

    /** Avisos onde a zona e o perfil discordam; quem conta é a zona. */
    public List<String> divergeDe(ZonaConfig config)
    {
        // Only sources that have RSSI keys are compared; for the others the list is always empty.
        if (config == null || !Chave.RSSI_ENTRADA.pertence(fonte))
        {
            return Collections.emptyList();
        }

        List<String> avisos = new ArrayList<String>();
        if (config.rssiEntrada() != rssiEntrada())
        {
            avisos.add("a zona " + config.codigo() + " entra a " + config.rssiEntrada()
                    + " dBm e o perfil da " + fonte.nomeDeLoja()
                    + " diz " + rssiEntrada() + " dBm: quem conta e a zona");
        }
        if (config.rssiSaida() != rssiSaida())
        {
            avisos.add("a zona " + config.codigo() + " sai a " + config.rssiSaida()
                    + " dBm e o perfil diz " + rssiSaida() + " dBm: quem conta e a zona");
        }
        if (config.rssiPiso() != rssiPiso())
        {
            avisos.add("a zona " + config.codigo() + " tem piso em " + config.rssiPiso()
                    + " dBm e o perfil em " + rssiPiso() + " dBm: quem conta e a zona");
        }
        // The zone's entry confirmation window is compared with the profile's dwell time, since
        // both mean time held before counting.
        if (config.janelaConfirmacaoEntradaMs() != permanenciaMs())
        {
            avisos.add("a zona " + config.codigo() + " espera "
                    + config.janelaConfirmacaoEntradaMs() + " ms firmes para contar e o perfil espera "
                    + permanenciaMs() + " ms: quem conta e a zona");
        }
        return Collections.unmodifiableList(avisos);
    }

    /** As fontes na ordem do enum, que é a ordem da tela. */
    public static List<FonteDeCalibragem> fontesNaOrdemDaTela()
    {
        // Arrays.asList views the fresh array that values() returns, so wrapping it keeps the list
        // read-only.
        return Collections.unmodifiableList(Arrays.asList(FonteDeCalibragem.values()));
    }

    /** Todos os perfis de uma vez, na ordem da tela, a partir da configuração. */
    public static Map<FonteDeCalibragem, PerfilDeCalibragem> todos(Map<String, String> pedidos)
    {
        // EnumMap iterates in the enum's order, which linhasDeTodas relies on for screen order.
        Map<FonteDeCalibragem, PerfilDeCalibragem> perfis =
                new EnumMap<FonteDeCalibragem, PerfilDeCalibragem>(FonteDeCalibragem.class);
        for (FonteDeCalibragem fonte : FonteDeCalibragem.values())
        {
            // The same map feeds every source, which picks out only its own keys by disk prefix.
            perfis.put(fonte, deChaves(fonte, pedidos));
        }
        return Collections.unmodifiableMap(perfis);
    }

    /** As linhas de todas as fontes, na ordem da tela. */
    public static List<FilaDeCalibragem> linhasDeTodas(Map<String, String> pedidos)
    {
        List<FilaDeCalibragem> linhas = new ArrayList<FilaDeCalibragem>();
        // Each source contributes its rows as one contiguous block; a source with no keys would
        // contribute none.
        for (PerfilDeCalibragem perfil : todos(pedidos).values())
        {
            linhas.addAll(perfil.linhasDaTela());
        }
        return linhas;
    }

    /** Contradições entre os números da fonte, uma mensagem por contradição. */
    private static List<String> ordenar(FonteDeCalibragem fonte, Map<Chave, Long> valores)
    {
        List<String> avisos = new ArrayList<String>();

        // These three get calls are safe only because RSSI_ENTRADA, RSSI_SAIDA and RSSI_PISO list
        // the same sources, so the map has all three whenever it has the entry key.
        if (Chave.RSSI_ENTRADA.pertence(fonte))
        {
            int entrada = valores.get(Chave.RSSI_ENTRADA).intValue();
            int saida = valores.get(Chave.RSSI_SAIDA).intValue();
            int piso = valores.get(Chave.RSSI_PISO).intValue();

            if (saida >= entrada)
            {
                avisos.add("na " + fonte.nomeDeLoja() + " o limiar de saida (" + saida + " dBm) nao pode ficar acima do de entrada (" + entrada + " dBm): o detector viraria oscilador");
            }
            else
            {
                // The gap is measured in dB. The defaults -68 and -84 give 16, which passes; entry
                // -80 with exit -84 gives 4, which is below 6 and warns.
                int folga = entrada - saida;
                if (folga < 6)
                {
                    avisos.add("na " + fonte.nomeDeLoja() + " sobram " + folga + " dB entre entrada (" + entrada + ") e saida (" + saida + "): a casa exige pelo menos 6 dB para o ruido nao virar saida falsa");
                }
            }

            // A floor equal to the exit threshold is allowed; only a floor strictly above it
            // warns. With the defaults, -95 against -84 passes.
            if (piso > saida)
            {
                avisos.add("na " + fonte.nomeDeLoja() + " o piso de ruido (" + piso + " dBm) nao pode ficar acima do limiar de saida (" + saida + " dBm): amostra de ruido passaria a votar");
            }
        }

        if (Chave.PERDA_MS.pertence(fonte))
        {
            long perda = valores.get(Chave.PERDA_MS).longValue();
            long silencio = valores.get(Chave.SILENCIO_MS).longValue();
            // Equality warns too. The defaults 45000 and 16000 pass, but setting loss to 16000
            // would warn.
            if (perda <= silencio)
            {
                avisos.add("na " + fonte.nomeDeLoja() + " a janela de perda (" + perda + " ms) precisa vir depois do silencio (" + silencio + " ms), senao a perda atropela a histerese de saida");
            }
        }

        if (Chave.PRAZO_SERIAL_MS.pertence(fonte))
        {
            long prazo = valores.get(Chave.PRAZO_SERIAL_MS).longValue();
            // Adding one counts the first attempt plus the retries, so TENTATIVAS 0 still waits
            // one full deadline.
            long tentativas = valores.get(Chave.TENTATIVAS).longValue() + 1L;
            // The largest allowed inputs give 5000 × 6 = 30000, so the cap can be broken by valid
            // individual values; 3000 × 5 = 15000 is still accepted.
            long esperaTotal = prazo * tentativas;
            if (esperaTotal > ESPERA_SERIAL_MAXIMA_MS)
            {
                avisos.add("na ponte do USB-C a espera total chegaria a " + esperaTotal + " ms (" + prazo + " ms x " + tentativas + " tentativas): a casa limita a " + ESPERA_SERIAL_MAXIMA_MS + " ms para a loja nao ficar olhando a tela");
            }
        }

        return avisos;
    }

    private static Map<Chave, Long> numerosDe(FonteDeCalibragem fonte, Map<String, String> cruas)
    {
        // Reuses deChaves, so each key either parses within its range or falls back to its default
        // before the cross-checks run.
        PerfilDeCalibragem perfil = deChaves(fonte, cruas);
        Map<Chave, Long> numeros = new EnumMap<Chave, Long>(Chave.class);
        for (Chave chave : Chave.values())
        {
            if (chave.pertence(fonte))
            {
                numeros.put(chave, perfil.valorDe(chave));
            }
        }
        return numeros;
    }

    private static long leNumero(FonteDeCalibragem fonte, Chave chave, String textoCru, Map<Chave, String> motivos)
    {
        // An absent key gives the default without marking it as an error, while an empty or
        // invalid text names the problem in its reason.
        if (textoCru == null)
        {
            motivos.put(chave, "padrao da casa: o disco nao tem esta chave");
            return chave.padrao;
        }

        String texto = textoCru.trim();
        if (texto.isEmpty())
        {
            motivos.put(chave, "valor vazio no disco: ficou o padrao da casa " + chave.padrao + " " + chave.unidade);
            return chave.padrao;
        }

        long valor;
        try
        {
            // Long.parseLong accepts an optional sign but not decimals, internal spaces or
            // thousands separators, so "6000.0" and "6 000" fall back to the default.
            valor = Long.parseLong(texto);
        }
        catch (NumberFormatException e)
        {
            motivos.put(chave, "[" + texto + "] nao e um numero: ficou o padrao da casa " + chave.padrao + " " + chave.unidade);
            return chave.padrao;
        }

        // Both bounds are inclusive. For RSSI_ENTRADA, " -70 " is trimmed and accepted, while
        // "-30" exceeds -40 and falls back to -68.
        if (valor < chave.minimo || valor > chave.maximo)
        {
            motivos.put(chave, "[" + texto + "] fora da faixa de " + chave.minimo + " a " + chave.maximo + " " + chave.unidade + ": ficou o padrao da casa " + chave.padrao);
            return chave.padrao;
        }

        // A stored value equal to the default is kept, but its reason says it is back to the
        // default, not a shop adjustment.
        if (valor == chave.padrao)
        {
            motivos.put(chave, "de volta ao padrao da casa em " + chave.nome + ": " + chave.padrao + " " + chave.unidade);
        }
        else
        {
            motivos.put(chave, "ajuste da loja em " + fonte.nomeDeLoja() + ": " + texto + " " + chave.unidade);
        }
        return valor;
    }

    private static long leLigado(FonteDeCalibragem fonte, Chave chave, String textoCru, Map<Chave, String> motivos)
    {
        if (textoCru == null)
        {
            motivos.put(chave, "padrao da casa: " + (chave.padrao == 1L ? "ligado" : "desligado") + ", como era antes de existir esta chave");
            return chave.padrao;
        }

        String texto = textoCru.trim();
        // Only the exact texts "1" and "0" after trimming count, so "true", "01" or "sim" fall
        // back to the default.
        if ("1".equals(texto))
        {
            motivos.put(chave, "ajuste da loja em " + fonte.nomeDeLoja() + ": ligado");
            return 1L;
        }
        if ("0".equals(texto))
        {
            motivos.put(chave, "ajuste da loja em " + fonte.nomeDeLoja() + ": desligado");
            return 0L;
        }

        // An empty text is named "vazio" in the reason, and any other text is shown in brackets.
        motivos.put(chave, "voltou ao padrao: " + (texto.isEmpty() ? "vazio" : "[" + texto + "]") + " nao e 0 nem 1, e nada de radio ou de barramento liga por interpretacao");
        return chave.padrao;
    }

    /**
     * Os números do perfil, com a faixa que a casa aceita, o padrão com que
     * voltam e as fontes a que pertencem.
     */
    public enum Chave
    {
        /**
         * Constructor order is suffix, screen name, unit, minimum, maximum, default, on/off flag
         * and sources; declaration order sets the order of rows, disk pairs and pedidosDaSondagem
         * checks.
         */
        RSSI_ENTRADA("rssi_entrada", "limiar de entrada", "dBm",
                -101, -40, -68, false,
                FonteDeCalibragem.BLUETOOTH_BAIXA_ENERGIA),
        RSSI_SAIDA("rssi_saida", "limiar de saida", "dBm",
                -110, -50, -84, false,
                FonteDeCalibragem.BLUETOOTH_BAIXA_ENERGIA),
        RSSI_PISO("rssi_piso", "piso de ruido", "dBm",
                DBM_MIUDO, -80, -95, false,
                FonteDeCalibragem.BLUETOOTH_BAIXA_ENERGIA),
        VOTOS_ENTRADA("votos_entrada", "amostras antes de contar", "amostras",
                1, 8, 3, false,
                FonteDeCalibragem.BLUETOOTH_BAIXA_ENERGIA,
                FonteDeCalibragem.REDE_LOCAL,
                FonteDeCalibragem.BLUETOOTH_CLASSICO),
        PERMANENCIA_MS("permanencia_ms", "tempo firme antes de contar", "ms",
                1_000, 120_000, 6_000, false,
                FonteDeCalibragem.BLUETOOTH_BAIXA_ENERGIA,
                FonteDeCalibragem.REDE_LOCAL,
                FonteDeCalibragem.BLUETOOTH_CLASSICO),
        SILENCIO_MS("silencio_ms", "tempo sem sinal ate virar saida", "ms",
                2_000, 300_000, 16_000, false,
                FonteDeCalibragem.BLUETOOTH_BAIXA_ENERGIA,
                FonteDeCalibragem.REDE_LOCAL,
                FonteDeCalibragem.BLUETOOTH_CLASSICO),
        PERDA_MS("perda_ms", "tempo sem nenhuma resposta", "ms",
                5_000, 600_000, 45_000, false,
                FonteDeCalibragem.BLUETOOTH_BAIXA_ENERGIA,
                FonteDeCalibragem.REDE_LOCAL,
                FonteDeCalibragem.BLUETOOTH_CLASSICO),
        SONDAGEM_JANELA_MS("sondagem_janela_ms", "janela da medicao de ruido", "ms",
                1_000, 300_000, 30_000, false,
                FonteDeCalibragem.BLUETOOTH_BAIXA_ENERGIA,
                FonteDeCalibragem.REDE_LOCAL,
                FonteDeCalibragem.BLUETOOTH_CLASSICO),
        SONDAGEM_AMOSTRAS("sondagem_amostras", "amostras antes de sugerir", "amostras",
                5, 200, 5, false,
                FonteDeCalibragem.BLUETOOTH_BAIXA_ENERGIA,
                FonteDeCalibragem.REDE_LOCAL,
                FonteDeCalibragem.BLUETOOTH_CLASSICO),
        PONTE_LIGADA("ponte_ligada", "ponte serial do USB-C", "ligado ou desligado",
                0, 1, 0, true,
                FonteDeCalibragem.USB_SERIAL),
        TAXA_BAUD("taxa_baud", "velocidade do barramento", "bits por segundo",
                9_600, 921_600, 115_200, false,
                FonteDeCalibragem.USB_SERIAL),
        PRAZO_SERIAL_MS("prazo_serial_ms", "espera maxima por resposta", "ms",
                50, 5_000, 800, false,
                FonteDeCalibragem.USB_SERIAL),
        TENTATIVAS("tentativas", "repeticoes antes de desistir", "tentativas",
                0, 5, 2, false,
                FonteDeCalibragem.USB_SERIAL),
        QUADRO_MAXIMO("quadro_maximo", "tamanho maximo do quadro", "bytes",
                16, 512, 128, false,
                FonteDeCalibragem.USB_SERIAL);

        private final String sufixo;
        private final String nome;
        private final String unidade;
        private final long minimo;
        private final long maximo;
        private final long padrao;
        private final boolean ligado;
        private final Set<FonteDeCalibragem> fontes;

        Chave(String sufixo, String nome, String unidade,
              long minimo, long maximo, long padrao, boolean ligado,
              FonteDeCalibragem... fontes)
        {
            this.sufixo = sufixo;
            this.nome = nome;
            this.unidade = unidade;
            this.minimo = minimo;
            this.maximo = maximo;
            this.padrao = padrao;
            this.ligado = ligado;
            // EnumSet.copyOf throws on an empty collection, so each constant must list at least
            // one source.
            this.fontes = EnumSet.copyOf(Arrays.asList(fontes));
        }

        public String sufixo()
        {
            return sufixo;
        }

        public String nome()
        {
            return nome;
        }

        public String unidade()
        {
            return unidade;
        }

        public long minimo()
        {
            return minimo;
        }

        public long maximo()
        {
            return maximo;
        }

        public long padrao()
        {
            return padrao;
        }

        /** Liga/desliga: 1 liga, 0 desliga, e mais nada liga. */
        public boolean ehLigado()
        {
            return ligado;
        }

        public Set<FonteDeCalibragem> fontes()
        {
            // A read-only view of the internal set.
            return Collections.unmodifiableSet(fontes);
        }

        public boolean pertence(FonteDeCalibragem fonte)
        {
            return fontes.contains(fonte);
        }
    }
}
