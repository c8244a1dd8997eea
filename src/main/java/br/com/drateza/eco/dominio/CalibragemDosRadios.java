/*
 * Turns a key-to-text configuration map into one checked long per radio tuning setting, along with
 * a reason text and a flag saying whether the key was present. deConfig walks every Parametro in
 * enum order and sends on/off entries to leLigado and millisecond entries to leNumero. Both
 * helpers write into the shared motivos map and return the value to keep, falling back to the
 * default on any rejected input. As a result, every Parametro ends up with a value and a reason.
 * linhasDaTela later joins the enum metadata with these maps into screen rows, and validar checks
 * one typed value without building a new instance.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parametros de calibragem dos radios: nome do radio, piso, teto, padrao da
 * casa e ajuste da loja, lidos de um mapa de configuracao.
 *
 * Sao exatamente os parametros que a tela de calibragem dos radios precisa
 * mostrar.
 *
 * Esta classe nao grava em lugar nenhum: quem le a configuracao chama
 * {@link #deConfig(Map)}. E o que torna esta logica testavel em JVM pura, sem
 * Android e sem SQLite.
 *
 * A leitura e total: chave ausente, vazia, nao numerica, abaixo do piso ou
 * acima do teto volta para o padrao, com o motivo anotado.
 */
public final class CalibragemDosRadios {

    /**
     * Cada entrada carrega a propria chave, faixa, padrao, nome e bloco: a tela
     * nao precisa de lista paralela para saber o nome do campo, a unidade ou a
     * faixa.
     */
    public enum Parametro {
        /**
         * Constructor order is key, floor, ceiling, default, on/off flag, display name, screen
         * block; leNumero treats both floor and ceiling as inclusive.
         */
        JANELA_BLUETOOTH(
                "janela_sem_sinal_bluetooth_ms", 30_000L, 600_000L, 90_000L,
                false, "janela sem sinal do Bluetooth", "ble"),
        AMOSTRAGEM_BLUETOOTH(
                "amostragem_bluetooth_ms", 5_000L, 120_000L, 30_000L,
                false, "cadencia de amostragem do Bluetooth", "ble"),
        JANELA_REDE(
                "janela_sem_sinal_rede_ms", 30_000L, 600_000L, 90_000L,
                false, "janela sem sinal da rede", "wifi"),
        VARREDURA_WIFI(
                "varredura_wifi_ms", 2_000L, 60_000L, 5_000L,
                false, "janela de varredura do Wi-Fi", "wifi"),
        INTERVALO_DESCOBERTA(
                "intervalo_descoberta_ms", 5_000L, 300_000L, 15_000L,
                false, "intervalo de rearme da descoberta", "classico"),
        /**
         * The on/off entry declares floor 0, ceiling 1 and default 1, but leLigado never consults
         * these bounds and accepts only the exact texts "1" and "0".
         */
        DESCOBERTA_CLASSICA_LIGADA(
                "descoberta_classica_ligada", 0L, 1L, 1L,
                true, "descoberta classica", "classico");

        private final String chave;
        private final long minimo;
        private final long maximo;
        private final long padrao;
        private final boolean ligado;
        private final String nome;
        private final String bloco;

        Parametro(String chave, long minimo, long maximo, long padrao,
                boolean ligado, String nome, String bloco) {
            this.chave = chave;
            this.minimo = minimo;
            this.maximo = maximo;
            this.padrao = padrao;
            this.ligado = ligado;
            this.nome = nome;
            this.bloco = bloco;
        }

        public String chave() { return chave; }
        /** Agrupa o campo na tela: {@code "ble"}, {@code "wifi"} ou {@code "classico"}. */
        public String bloco() { return bloco; }
        public String nome() { return nome; }
        public long minimo() { return minimo; }
        public long maximo() { return maximo; }
        public long padrao() { return padrao; }
        public boolean ehLigado() { return ligado; }

        public String unidade() {
            return ligado ? "ligado ou desligado" : "ms";
        }
    }

    /**
     * deConfig fills all three maps for every Parametro and nothing changes them afterwards, so
     * the lookups below always find an entry.
     */
    private final Map<Parametro, Long> valores;
    private final Map<Parametro, String> motivos;
    private final Map<Parametro, Boolean> ajustadas;

    private CalibragemDosRadios(Map<Parametro, Long> valores, Map<Parametro, String> motivos,
            Map<Parametro, Boolean> ajustadas) {
        this.valores = valores;
        this.motivos = motivos;
        this.ajustadas = ajustadas;
    }

    /**
     * Le cada parametro do mapa, uma chave de cada vez. O mapa recebido e
     * copiado e nao e alterado.
     */
    public static CalibragemDosRadios deConfig(Map<String, String> config) {
        // Because of this copy, later changes to the caller's map do not affect the reading; a
        // null map makes the HashMap constructor throw NullPointerException.
        Map<String, String> cfg = new HashMap<String, String>(config);
        Map<Parametro, Long> valores = new EnumMap<Parametro, Long>(Parametro.class);
        Map<Parametro, String> motivos = new EnumMap<Parametro, String>(Parametro.class);
        Map<Parametro, Boolean> ajustadas = new EnumMap<Parametro, Boolean>(Parametro.class);
        for (Parametro p : Parametro.values()) {
            String bruto = cfg.get(p.chave());
            // Presence is recorded before validation, so a key holding rejected text still counts
            // as adjusted.
            ajustadas.put(p, bruto != null);
            if (p.ehLigado()) {
                valores.put(p, leLigado(p, bruto, motivos));
            } else {
                valores.put(p, leNumero(p, bruto, motivos));
            }
        }
        return new CalibragemDosRadios(valores, motivos, ajustadas);
    }

    public long valorDe(Parametro p) {
        return valores.get(p);
    }

    public boolean descobertaClassicaLigada() {
        // Comparing with 1 is enough because leLigado only ever stores 0 or 1.
        return valorDe(Parametro.DESCOBERTA_CLASSICA_LIGADA) == 1L;
    }

    /**
     * Frase curta para a tela de calibragem: diz se o valor veio do disco ou
     * do padrao da casa, e por que.
     */
    public String motivoDe(Parametro p) {
        return motivos.get(p);
    }

    /**
     * Diferente de {@code motivoDe}: o motivo tambem existe quando vale o
     * padrao. Esta pergunta so e verdadeira quando a chave aparece no disco,
     * mesmo que o valor dela tenha sido recusado.
     */
    public boolean ajustada(Parametro p) {
        return ajustadas.get(p);
    }

    /**
     * Uma linha por parametro, na ordem do enum, que e a ordem dos blocos da
     * tela.
     */
    public List<FilaDeCalibragem> linhasDaTela() {
        List<FilaDeCalibragem> linhas = new ArrayList<FilaDeCalibragem>(Parametro.values().length);
        for (Parametro p : Parametro.values()) {
            // Each row mixes fixed enum metadata with this instance's readings, so rows from two
            // instances differ only in value, adjusted flag and reason.
            linhas.add(new FilaDeCalibragem(p.chave(), p.nome(), p.bloco(), p.unidade(),
                    p.minimo(), p.maximo(), p.padrao(), valorDe(p), ajustada(p),
                    p.ehLigado(), motivoDe(p)));
        }
        return linhas;
    }

    /**
     * Encontra o parametro pela chave da configuracao, ou null se nenhum
     * parametro usa essa chave.
     */
    public static Parametro deChave(String chave) {
        if (chave == null) {
            return null;
        }
        // A linear scan with exact, case-sensitive matching and no trimming, so "
        // amostragem_bluetooth_ms" with a leading space finds nothing.
        for (Parametro p : Parametro.values()) {
            if (p.chave().equals(chave)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Valida um valor digitado para o parametro, como liga/desliga ou como
     * numero dentro da faixa.
     */
    public static AceitacaoDeCalibragem validar(Parametro p, String bruto) {
        // Delegates to AceitacaoDeCalibragem, handing over the entry's name and default and, for
        // numbers, its unit and bounds.
        if (p.ehLigado()) {
            return AceitacaoDeCalibragem.lerLigado(p.nome(), bruto, p.padrao());
        }
        return AceitacaoDeCalibragem.lerNumero(p.nome(), p.unidade(), bruto,
                p.minimo(), p.maximo(), p.padrao());
    }

    /**
     * Checks run in a fixed order: absent, blank after trim, unparseable, below floor, above
     * ceiling. The first failing check sets the reason and returns the default. For
     * JANELA_BLUETOOTH, " 45000 " trims to 45000, lies within 30000..600000 and is kept. "10000"
     * is below the floor and yields 90000, while 30000 and 600000 themselves are accepted.
     */
    private static long leNumero(Parametro p, String bruto, Map<Parametro, String> motivos) {
        if (bruto == null) {
            motivos.put(p, "padrao da casa: o disco nao tem esta chave");
            return p.padrao();
        }
        String s = bruto.trim();
        if (s.isEmpty()) {
            motivos.put(p, "valor vazio no disco: ficou o padrao da casa " + p.padrao()
                    + " " + p.unidade());
            return p.padrao();
        }
        long v;
        try {
            // Long.parseLong accepts a leading sign, so "-5" parses and then fails the floor
            // check. Digits beyond the long range throw NumberFormatException and fall back to the
            // default like any other text.
            v = Long.parseLong(s);
        } catch (NumberFormatException e) {
            motivos.put(p, "[" + s + "] nao e um numero: ficou o padrao da casa "
                    + p.padrao() + " " + p.unidade());
            return p.padrao();
        }
        if (v < p.minimo()) {
            motivos.put(p, "[" + s + "] abaixo do piso de " + p.minimo() + " "
                    + p.unidade() + ": ficou o padrao da casa " + p.padrao());
            return p.padrao();
        }
        if (v > p.maximo()) {
            motivos.put(p, "[" + s + "] acima do teto de " + p.maximo() + " "
                    + p.unidade() + ": ficou o padrao da casa " + p.padrao());
            return p.padrao();
        }
        // The reason quotes the trimmed text rather than the parsed number, so "+045000" appears
        // exactly as typed.
        motivos.put(p, "ajuste da loja: " + s + " " + p.unidade());
        return v;
    }

    /**
     * Unlike leNumero, an absent key turns the entry on by returning 1 directly instead of reading
     * padrao.
     */
    private static long leLigado(Parametro p, String bruto, Map<Parametro, String> motivos) {
        if (bruto == null) {
            motivos.put(p, "padrao da casa: ligado, como era antes de existir esta tela");
            return 1L;
        }
        String s = bruto.trim();
        // Matching is exact after trim: " 1 " turns it on, while "true", "01" or "yes" fall
        // through to off.
        if ("1".equals(s)) {
            motivos.put(p, "ajuste da loja: ligado");
            return 1L;
        }
        if ("0".equals(s)) {
            motivos.put(p, "ajuste da loja: desligado");
            return 0L;
        }
        /*
         * So um 1 explicito liga radio extra. Qualquer outra coisa, ou seja
         * vazio, lixo ou um texto que parece verdadeiro, desliga: escutar mais
         * nao se conquista por interpretacao.
         */
        motivos.put(p, "descoberta classica desligada: "
                + (s.isEmpty() ? "vazio" : "[" + s + "]")
                + " nao e 0 nem 1, e radio extra nao liga por interpretacao");
        return 0L;
    }
}
