/*
 * Collects RSSI samples in two lists: one for the unit at the presence point and one for the unit
 * at the exit point. Each presence sample is also stamped with the clock time. Callers get a probe
 * only through abrir, which returns an Abertura holding either the probe or a refusal reason. They
 * then feed readings to registrar and finally call sugerir. Once the window since opening has
 * elapsed and both lists reach the profile's minimum, sugerir passes both lists to SintoniaRssi
 * for the entry and exit levels. It derives dwell, votes and silence from the gaps between
 * presence samples, checks every number with the profile's validation, and returns a
 * SugestaoDePerfil without touching the profile.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Coleta amostras de RSSI com a unidade no ponto de presenca (dentro) e no ponto
 * de saida (fora) e, cumprida a janela com amostras bastantes nas duas nuvens,
 * sugere um perfil de calibragem.
 *
 * <p><b>A sonda NAO grava: sugere.</b> Ela monta um {@link SugestaoDePerfil}
 * que a UI mostra; nada aqui altera o perfil vigente.
 */
public final class SondaDeRuidoAmbiente {

    /** Quantos dB abaixo da saida sugerida o piso nasce. */
    public static final int PISO_ABAIXO_DA_SAIDA_DB = 11;

    public static final int FATOR_DE_COBERTURA = 3;

    /** Teto de amostras mantidas por marcador. */
    static final int AMOSTRAS_MAXIMAS_POR_MARCADOR = 4096;

    /** Os tres estados da sonda. */
    public enum Fase {
        /** Nada foi medido ainda. */
        VAZIA,
        /** Medindo: ainda nao da para sugerir. */
        MEDINDO,
        /** Janela cumprida e as DUAS nuvens tem amostra bastante: pode sugerir. */
        PRONTA,
    }

    private final FonteDeCalibragem fonte;
    private final PerfilDeCalibragem perfil;
    private final Relogio relogio;
    /**
     * Clock reading taken at construction; the remaining window, the elapsed time in the
     * declaration and resumo are all measured from it.
     */
    private final long aberturaMs;
    /**
     * Window and minimum are read from the profile once, at opening, and this probe keeps those
     * values for its whole life.
     */
    private final long janelaMs;
    private final int minimoDeAmostras;

    /** Amostras com a unidade no ponto de presenca. */
    private final List<Integer> dentro = new ArrayList<>();

    /** Instante de cada amostra do marcador dentro, na mesma ordem. */
    private final List<Long> dentroMs = new ArrayList<>();

    /** Amostras com a unidade no ponto de saida. */
    private final List<Integer> fora = new ArrayList<>();

    /** Ligado quando um marcador bateu no teto de amostras. */
    private boolean estourouOEspaco;

    /**
     * Private, so every probe goes through the checks in abrir first.
     */
    private SondaDeRuidoAmbiente(FonteDeCalibragem fonte, PerfilDeCalibragem perfil, Relogio relogio) {
        this.fonte = fonte;
        this.perfil = perfil;
        this.relogio = relogio;
        this.aberturaMs = relogio.agoraMillis();
        this.janelaMs = perfil.janelaDeSondagemMs();
        this.minimoDeAmostras = perfil.amostrasMinimasDeSondagem();
    }

    /**
     * Abre a sonda, e so abre no perfil da propria fonte e quando a fonte mede
     * forca de sinal.
     */
    public static Abertura abrir(
            FonteDeCalibragem fonte, PerfilDeCalibragem perfil, Relogio relogio) {
        // Each check returns a refusal instead of throwing, so the caller always gets an Abertura
        // and can show its motivo.
        if (fonte == null || perfil == null || relogio == null) {
            return Abertura.recusa("falta fonte, perfil ou relogio para a sonda abrir");
        }
        // Compared by reference: the profile must belong to this very source object, not to an
        // equal one.
        if (perfil.fonte() != fonte) {
            return Abertura.recusa("o perfil aberto e da "
                    + perfil.fonte().nomeDeLoja() + ", e a sonda foi pedida para a "
                    + fonte.nomeDeLoja() + ": nada foi medido");
        }
        if (!fonte.medeForcaDeSinal()) {
            return Abertura.recusa("a " + fonte.nomeDeLoja()
                    + " nao mede forca de sinal neste app, entao a sonda de ruido"
                    + " nao tem o que coletar nela");
        }
        return Abertura.ok(new SondaDeRuidoAmbiente(fonte, perfil, relogio));
    }

    public FonteDeCalibragem fonte() {
        return fonte;
    }

    /** Janela desta sondagem. */
    public long janelaMs() {
        return janelaMs;
    }

    /** Quantas amostras cada nuvem pede. */
    public int minimoDeAmostras() {
        return minimoDeAmostras;
    }

    /**
     * Coleta uma amostra.
     *
     * @return {@code null} quando entrou, ou o motivo de nao ter sido contada.
     */
    public String registrar(int rssi, boolean dentro) {
        // Bounds are inclusive, so -120 and 0 are accepted while -121 or 1 are rejected without
        // touching either list or the overflow flag.
        if (rssi < -120 || rssi > 0) {
            return "[" + rssi + "] dBm esta fora da banda que o app le (-120 a 0): nenhuma amostra foi contada";
        }
        List<Integer> onde = dentro ? this.dentro : fora;
        // The cap is per list: a full presence list still lets exit samples in. Once a list is
        // full, further samples for it are dropped and estourouOEspaco stays true for the rest of
        // the probe's life, which sugerir reports in its declaration.
        if (onde.size() >= AMOSTRAS_MAXIMAS_POR_MARCADOR) {
            estourouOEspaco = true;
            return "a sonda ja tem "
                    + AMOSTRAS_MAXIMAS_POR_MARCADOR + " amostras nesse marcador e parou de contar";
        }
        onde.add(rssi);
        // Only presence samples get a time, keeping dentroMs the same length and order as dentro;
        // the timing numbers come from presence gaps alone.
        if (dentro) dentroMs.add(relogio.agoraMillis());
        return null;
    }

    /**
     * Coleta uma leitura.
     *
     * @return {@code null} quando entrou, ou o motivo de nao ter sido contada.
     */
    public String registrar(Leitura leitura, boolean dentro) {
        if (leitura == null) return "nenhuma leitura chegou: a sonda nao contou nada";
        if (!leitura.temSinal()) {
            return "leitura sem medida de sinal: a sonda nao contou nada";
        }
        return registrar(leitura.rssi(), dentro);
    }

    // ---- A janela -----------------------------------------------------------------------------

    public int amostrasDentro() {
        return dentro.size();
    }

    public int amostrasFora() {
        return fora.size();
    }

    /**
     * Quanto falta para a janela acabar. Zero quando ja acabou.
     *
     * @return milissegundos de janela restantes, nunca negativo.
     */
    public long faltaDeJanelaMs() {
        // If 12000 ms have passed in a 30000 ms window, 18000 is returned; from 30000 ms onward
        // the result stays at 0.
        long decorrido = relogio.agoraMillis() - aberturaMs;
        return decorrido >= janelaMs ? 0L : janelaMs - decorrido;
    }

    public boolean janelaCumprida() {
        return faltaDeJanelaMs() == 0L;
    }

    /** As duas nuvens tem amostra bastante para a sugestao sair. */
    public boolean temAmostraSuficiente() {
        return dentro.size() >= minimoDeAmostras && fora.size() >= minimoDeAmostras;
    }

    public Fase fase() {
        // A single sample in either list already moves the phase out of VAZIA.
        if (dentro.isEmpty() && fora.isEmpty()) return Fase.VAZIA;
        // After the window ends, the phase stays MEDINDO until both lists reach the minimum, and
        // vice versa.
        return janelaCumprida() && temAmostraSuficiente() ? Fase.PRONTA : Fase.MEDINDO;
    }

    /** O que ainda falta para a sondagem acabar, ou vazio quando ja esta pronta. */
    public String oQueFalta() {
        if (fase() == Fase.PRONTA) return "";
        List<String> falta = new ArrayList<>();
        // With minimum 20, 15 presence samples, 20 exit samples and 5000 ms left, the text reads:
        // "faltam 5 amostras com a unidade no ponto de presenca, a janela de medicao ainda tem
        // 5000 ms pela frente". The clock is read again on the line that writes the number.
        if (dentro.size() < minimoDeAmostras) {
            falta.add("faltam " + (minimoDeAmostras - dentro.size())
                    + " amostras com a unidade no ponto de presenca");
        }
        if (fora.size() < minimoDeAmostras) {
            falta.add("faltam " + (minimoDeAmostras - fora.size())
                    + " amostras com a unidade no ponto de saida");
        }
        if (faltaDeJanelaMs() > 0L) {
            falta.add("a janela de medicao ainda tem " + faltaDeJanelaMs() + " ms pela frente");
        }
        StringBuilder texto = new StringBuilder("a sondagem nao acabou: ");
        for (int i = 0; i < falta.size(); ++i) {
            texto.append(i == 0 ? "" : ", ").append(falta.get(i));
        }
        return texto.append(". Nada foi sugerido").toString();
    }

    // ---- O que a sugestao calibra -------------------------------------------------------------

    /**
     * Intervalo medio entre amostras seguidas dentro do marcador.
     *
     * @return o intervalo medio, ou zero com menos de duas amostras.
     */
    public long intervaloMedioDentroMs() {
        if (dentroMs.size() < 2) return 0L;
        long primeira = dentroMs.get(0);
        long ultima = dentroMs.get(dentroMs.size() - 1);
        // Spreads the whole span over the n-1 gaps with integer division: times 0, 1000 and 3000
        // give 3000/2 = 1500. The max keeps the result at zero if the clock ran backwards.
        return Math.max(0L, (ultima - primeira) / (dentroMs.size() - 1));
    }

    /**
     * Maior buraco entre duas amostras seguidas dentro.
     *
     * @return o maior intervalo, ou zero com menos de duas amostras.
     */
    public long maiorIntervaloDentroMs() {
        long maior = 0L;
        // Scans each consecutive pair; times 0, 1000 and 3000 give 2000.
        for (int i = 1; i < dentroMs.size(); ++i) {
            long intervalo = dentroMs.get(i) - dentroMs.get(i - 1);
            if (intervalo > maior) maior = intervalo;
        }
        return maior;
    }

    /** Se o melhor sinal de fora alcanca o pior sinal de dentro. */
    public boolean nuvensCruzadas() {
        if (dentro.isEmpty() || fora.isEmpty()) return false;
        // Exit max -70 against presence min -72 counts as crossed; equality also counts.
        return maximo(fora) >= minimo(dentro);
    }

    // ---- A sugestao, que e proposta e nunca gravacao -------------------------------------------

    /**
     * Monta a proposta a partir do que foi medido desde a abertura. So monta
     * quando a sondagem {@linkplain Fase#PRONTA ficou pronta}.
     */
    public SugestaoDePerfil sugerir() {
        // Before PRONTA the refusal carries the oQueFalta text and no measurements.
        if (fase() != Fase.PRONTA) {
            return SugestaoDePerfil.recusada(fonte, oQueFalta(), null);
        }

        // Both lists are unboxed into fresh arrays before being handed to SintoniaRssi.
        SintoniaRssi.Sugestao faixa = SintoniaRssi.sugerir(vetor(dentro), vetor(fora));
        // Still attaches the measurements so the margin that fell short can be shown.
        if (!faixa.utilizavel) {
            return SugestaoDePerfil.recusada(fonte,
                    "a " + fonte.nomeDeLoja() + " nao sobrou margem para sugerir: "
                            + faixa.motivo,
                    medicoes(faixa.margemDb));
        }

        long intervaloDentroMs = intervaloMedioDentroMs();
        // A permanencia cobre tres vezes o maior buraco medido dentro.
        long permanencia = limitar(3L * maiorIntervaloDentroMs(),
                PerfilDeCalibragem.Chave.PERMANENCIA_MS);
        // Votos: quantas amostras, no ritmo medido, cabem na permanencia.
        int votos = intervaloDentroMs <= 0L ? perfil.votosDeEntrada()
                : limitarArredondado((double) permanencia / intervaloDentroMs,
                        PerfilDeCalibragem.Chave.VOTOS_ENTRADA);
        // Silence is derived from the already clamped dwell, so 6000 ms gives 18000 ms before its
        // own clamp.
        long silencio = limitar(3L * permanencia, PerfilDeCalibragem.Chave.SILENCIO_MS);
        // An exit level of -80 dBm puts the floor at -91 dBm.
        int piso = faixa.rssiSaida - PISO_ABAIXO_DA_SAIDA_DB;

        // Iteration order here follows the key's natural ordering; validation and the copies made
        // in SugestaoDePerfil keep this order.
        Map<PerfilDeCalibragem.Chave, Long> numeros = new TreeMap<>();
        numeros.put(PerfilDeCalibragem.Chave.RSSI_ENTRADA, (long) faixa.rssiEntrada);
        numeros.put(PerfilDeCalibragem.Chave.RSSI_SAIDA, (long) faixa.rssiSaida);
        numeros.put(PerfilDeCalibragem.Chave.RSSI_PISO, (long) piso);
        numeros.put(PerfilDeCalibragem.Chave.PERMANENCIA_MS, permanencia);
        numeros.put(PerfilDeCalibragem.Chave.VOTOS_ENTRADA, (long) votos);
        numeros.put(PerfilDeCalibragem.Chave.SILENCIO_MS, silencio);

        // Rejects the whole proposal if any single number would fail the write, so the UI never
        // shows a suggestion that could not be saved.
        String validacao = primeiroFuro(numeros);
        if (validacao != null) {
            return SugestaoDePerfil.recusada(fonte,
                    "a conta fechou, mas a escrita recusaria: " + validacao,
                    medicoes(faixa.margemDb));
        }

        SugestaoDePerfil.Confiabilidade confiabilidade =
                confiabilidade(faixa.margemDb, nuvensCruzadas());

        // Elapsed time is read from the clock again here, so it can be larger than the window.
        String declaracao = "a " + fonte.nomeDeLoja()
                + " mediu " + amostrasDentro() + " amostras no ponto de presenca e "
                + amostrasFora() + " no de saida em " + (relogio.agoraMillis() - aberturaMs)
                + " ms: entram em " + faixa.rssiEntrada + " dBm, saem em "
                + faixa.rssiSaida + " dBm, com " + faixa.margemDb + " dB de folga. "
                + faixa.motivo
                + (estourouOEspaco ? " A sonda bateu no teto de amostras por marcador." : "");

        return SugestaoDePerfil.de(fonte, confiabilidade, numeros,
                medicoes(faixa.margemDb), declaracao);
    }

    // ---- Validacao de que o quadro se fecha inteiro --------------------------------------

    /** A confiabilidade que a margem e as nuvens permitem dizer. */
    private SugestaoDePerfil.Confiabilidade confiabilidade(int margemDb, boolean cruzadas) {
        // A margin under 6 dB yields RECUSADA even though sugerir still passes the numbers. The
        // resulting suggestion then reports utilizavel() as false.
        if (margemDb < 6) return SugestaoDePerfil.Confiabilidade.RECUSADA;
        if (cruzadas) return SugestaoDePerfil.Confiabilidade.APERTADA;
        // With minimum 20, a 14 dB margin with 45 presence and 40 exit samples is ALTA. The same
        // margin with 30 exit samples is RASOADA.
        boolean robusta = dentro.size() >= minimoDeAmostras * 2
                && fora.size() >= minimoDeAmostras * 2;
        return margemDb >= 12 && robusta
                ? SugestaoDePerfil.Confiabilidade.ALTA
                : SugestaoDePerfil.Confiabilidade.RASOADA;
    }

    /**
     * Valida cada numero proposto contra o perfil ja com todos os numeros novos.
     *
     * @return o primeiro motivo de recusa, ou {@code null} se a escrita aceitaria tudo.
     */
    private String primeiroFuro(Map<PerfilDeCalibragem.Chave, Long> novos) {
        // Overlays every proposed number onto the profile's disk-key map before validating, so a
        // check that reads other keys sees the new values rather than the current ones.
        Map<String, String> depois = perfil.paraChaves();
        for (Map.Entry<PerfilDeCalibragem.Chave, Long> e : novos.entrySet()) {
            depois.put(PerfilDeCalibragem.chaveDeDisco(fonte, e.getKey()),
                    String.valueOf(e.getValue()));
        }
        for (Map.Entry<PerfilDeCalibragem.Chave, Long> e : novos.entrySet()) {
            AceitacaoDeCalibragem disco = PerfilDeCalibragem.validar(
                    fonte, e.getKey(), depois, String.valueOf(e.getValue()));
            // Stops at the first failing key in the proposal's order and returns only that reason.
            if (!disco.aceita()) return disco.motivo();
        }
        return null;
    }

    // ---- As medicoes --------------------------------------------------------------------------

    /** Sem intervalo medio, o maior intervalo faz as vezes dele. */
    public SugestaoDePerfil.Medicoes medicoes(int margemDb) {
        // When the average is zero the largest gap is reported in its place; with fewer than two
        // presence samples both are zero.
        long intervalo = intervaloMedioDentroMs();
        long maiorIntervalo = maiorIntervaloDentroMs();
        // The third argument is the elapsed time since opening, not the configured window.
        return SugestaoDePerfil.medir(dentro.size(), fora.size(), relogio.agoraMillis() - aberturaMs,
                intervalo > 0L ? intervalo : maiorIntervalo, maiorIntervalo, margemDb);
    }

    private static int[] vetor(List<Integer> amostras) {
        int[] copia = new int[amostras.size()];
        for (int i = 0; i < copia.length; ++i) copia[i] = amostras.get(i);
        return copia;
    }

    private static int maximo(List<Integer> amostras) {
        // Assumes a non-empty list; nuvensCruzadas checks for emptiness before calling this and
        // minimo.
        int maior = amostras.get(0);
        for (int i = 1; i < amostras.size(); ++i) {
            int valor = amostras.get(i);
            if (valor > maior) maior = valor;
        }
        return maior;
    }

    private static int minimo(List<Integer> amostras) {
        int menor = amostras.get(0);
        for (int i = 1; i < amostras.size(); ++i) {
            int valor = amostras.get(i);
            if (valor < menor) menor = valor;
        }
        return menor;
    }

    /** Prende o valor na faixa da chave. */
    private static long limitar(long valor, PerfilDeCalibragem.Chave chave) {
        // A value of 90000 against a range of 1000 to 60000 becomes 60000.
        if (valor < chave.minimo()) return chave.minimo();
        if (valor > chave.maximo()) return chave.maximo();
        return valor;
    }

    /**
     * Rounds, lifts the value to the key minimum, clamps to the range, then narrows to int.
     */
    private static int limitarArredondado(double valor, PerfilDeCalibragem.Chave chave) {
        long arredondado = Math.round(valor);
        return (int) limitar(arredondado < chave.minimo() ? chave.minimo() : arredondado, chave);
    }

    public String resumo() {
        // Yields text such as "sonda X MEDINDO dentro=12 fora=8 janela=9000/30000ms"; the elapsed
        // part keeps growing past the window.
        return "sonda " + fonte.chave() + " " + fase()
                + " dentro=" + dentro.size() + " fora=" + fora.size()
                + " janela=" + (relogio.agoraMillis() - aberturaMs)
                + "/" + janelaMs + "ms";
    }

    @Override
    public String toString() {
        return resumo();
    }

    /** O resultado da abertura, que tambem pode ser uma recusa explicada. */
    public static final class Abertura {
        private final SondaDeRuidoAmbiente sonda;

        private final String motivo;

        private Abertura(SondaDeRuidoAmbiente sonda, String motivo) {
            this.sonda = sonda;
            this.motivo = motivo;
        }

        static Abertura ok(SondaDeRuidoAmbiente sonda) {
            return new Abertura(sonda, null);
        }

        static Abertura recusa(String motivo) {
            return new Abertura(null, motivo);
        }

        /** A sonda aberta, ou {@code null} se a abertura foi recusada. */
        public SondaDeRuidoAmbiente sonda() {
            return sonda;
        }

        public boolean abriu() {
            return sonda != null;
        }

        public String motivo() {
            // When opened, the stored reason is null, so a fixed instruction for the operator is
            // returned instead.
            return abriu() ? "sondagem aberta: leve a unidade aos dois pontos e espere a janela" : motivo;
        }

        @Override
        public String toString() {
            return "Abertura{" + (abriu() ? "ok " + sonda.resumo() : "recusa " + motivo) + "}";
        }
    }
}
