/*
 * Holds a zone's action radius in metres together with copies of the zone's three dBm thresholds,
 * and turns a signal reading into a Compatibilidade with that radius. Three factories build it:
 * declarado accepts 1 to 300 metres from the operator, while naoDeclarado and conversaoRecusada
 * store SEM_METROS and differ only in origem and motivo. Every factory validates the zone through
 * limiaresDe first. An instance without a number answers RAIO_NAO_DECLARADO to every comparison,
 * whatever the signal.
 */
package br.com.drateza.eco.dominio;

/**
 * Raio de acao de uma zona, sempre acompanhado da faixa calibrada de dBm da zona.
 *
 * <p>O padrao <b>nao e dentro nem fora</b>: e "nao declarado". O caminho
 * {@link #naoDeclarado(ZonaConfig)} nao inventa numero.</p>
 *
 * <p>A distancia sai de uma declaracao do operador, <b>ou nao sai</b>. O caminho
 * {@link #conversaoRecusada(ZonaConfig)} mantem os dBm como fronteira calibrada, sem
 * converte-los em metros.</p>
 */
public final class RaioDeAcao {

    /** Teto aceito para metros declarados. */
    public static final int METROS_MAXIMOS = 300;

    /** Sem numero. Numero valido e sempre > 0. */
    public static final int SEM_METROS = -1;

    /**
     * Either 1..METROS_MAXIMOS or SEM_METROS; the private constructor is reached only through the
     * factories, which enforce this.
     */
    private final int metros;
    private final Origem origem;
    private final String motivo;
    /**
     * Threshold values read once from the zone at construction.
     */
    private final int rssiEntrada;
    private final int rssiSaida;
    private final int rssiPiso;
    private final String codigoZona;

    private RaioDeAcao(int metros, Origem origem, String motivo,
                       int rssiEntrada, int rssiSaida, int rssiPiso, String codigoZona) {
        this.metros = metros;
        this.origem = origem;
        this.motivo = motivo;
        this.rssiEntrada = rssiEntrada;
        this.rssiSaida = rssiSaida;
        this.rssiPiso = rssiPiso;
        this.codigoZona = codigoZona;
    }

    /** Os tres limiares da zona (entrada, saida, piso); zona nula e recusada. */
    private static int[] limiaresDe(ZonaConfig zona) {
        // Checked here so every factory fails on a null zone before it calls zona.codigo().
        if (zona == null) {
            throw new IllegalArgumentException(
                    "raio sem zona nao existe: a faixa calibrada de dBm e o que da sentido aos metros");
        }
        return new int[]{zona.rssiEntrada(), zona.rssiSaida(), zona.rssiPiso()};
    }

    /** Distancia declarada pelo operador. */
    public static RaioDeAcao declarado(ZonaConfig zona, int metros) {
        int[] limiares = limiaresDe(zona);
        // Zero or negative is refused rather than read as absence: 0 throws, 1 and 300 are
        // accepted, and 301 throws at the next check.
        if (metros <= 0) {
            throw new IllegalArgumentException(
                    "metros declarados precisam ser > 0 (veio " + metros
                            + "); para o caso de ausencia de declaracao use naoDeclarado(zona)");
        }
        if (metros > METROS_MAXIMOS) {
            throw new IllegalArgumentException(
                    "metros declarados acima da trava de entrada (" + metros + " > " + METROS_MAXIMOS + ")");
        }
        return new RaioDeAcao(metros, Origem.DECLARADO_PELO_OPERADOR,
                "declarado pelo operador para a zona " + zona.codigo(),
                limiares[0], limiares[1], limiares[2], zona.codigo());
    }

    /** Sem declaracao: nenhuma distancia. */
    public static RaioDeAcao naoDeclarado(ZonaConfig zona) {
        int[] limiares = limiaresDe(zona);
        return new RaioDeAcao(SEM_METROS, Origem.NAO_DECLARADO,
                "nenhum numero declarado e nenhuma coluna de distancia no esquema",
                limiares[0], limiares[1], limiares[2], zona.codigo());
    }

    /** Recusa converter dBm em metros: fica so a faixa calibrada. */
    public static RaioDeAcao conversaoRecusada(ZonaConfig zona) {
        int[] limiares = limiaresDe(zona);
        return new RaioDeAcao(SEM_METROS, Origem.CONVERSAO_RECUSADA,
                "falta a constante de propagacao medida neste aparelho: dBm vira fronteira calibrada, nao metro",
                limiares[0], limiares[1], limiares[2], zona.codigo());
    }

    public int metros() {
        return metros;
    }

    public Origem origem() {
        return origem;
    }

    public String motivo() {
        return motivo;
    }

    public String codigoZona() {
        return codigoZona;
    }

    /** {@code true} so quando houve declaracao. Sem ela, toda a compatibilidade vira {@code RAIO_NAO_DECLARADO}. */
    public boolean temNumero() {
        return metros != SEM_METROS;
    }

    /**
     * Traduz a classe de sinal em compatibilidade com o raio. Sem numero declarado, o
     * resultado e sempre {@link Compatibilidade#RAIO_NAO_DECLARADO}.
     */
    public Compatibilidade compatibilidadeDe(ClasseSinal modemRespondeu) {
        // Tested before the null check, so a radius without a number never reports AMBIGUA.
        if (!temNumero()) {
            return Compatibilidade.RAIO_NAO_DECLARADO;
        }
        // A missing class is treated like the dead band.
        if (modemRespondeu == null) {
            return Compatibilidade.AMBIGUA;
        }
        switch (modemRespondeu) {
            case DENTRO:
                return Compatibilidade.DENTRO_DO_RAIO;
            case FORA:
                return Compatibilidade.ALEM_DO_RAIO;
            case RUIDO:
                return Compatibilidade.RADIO_SEM_RESPOSTA;
            // Any other ClasseSinal value maps to AMBIGUA.
            default:
                return Compatibilidade.AMBIGUA;
        }
    }

    /**
     * Atalho pelos dBm: abaixo do piso vira {@link Compatibilidade#RADIO_SEM_RESPOSTA}, e o
     * resto passa pelos limiares de entrada e saida.
     */
    public Compatibilidade compatibilidadeDeRssi(int rssiDbm) {
        // Checked before the floor, so without a number even a reading below the floor returns
        // RAIO_NAO_DECLARADO.
        if (!temNumero()) {
            return Compatibilidade.RAIO_NAO_DECLARADO;
        }
        // Strictly below: with a floor of -90, -95 gives RADIO_SEM_RESPOSTA, while -90 itself goes
        // on to ClasseSinal.de with the entry and exit thresholds.
        if (rssiDbm < rssiPiso) {
            return Compatibilidade.RADIO_SEM_RESPOSTA;
        }
        return compatibilidadeDe(ClasseSinal.de(rssiDbm, rssiEntrada, rssiSaida));
    }

    /**
     * {@code true} para toda compatibilidade que nao seja {@link Compatibilidade#DENTRO_DO_RAIO};
     * {@code AMBIGUA} tambem conta como incerta.
     */
    public static boolean exigeEstadoIncerto(Compatibilidade compatibilidade) {
        // A null compatibility is also not DENTRO_DO_RAIO, so it returns true as well.
        return compatibilidade != Compatibilidade.DENTRO_DO_RAIO;
    }

    /** A faixa de dBm da zona. */
    public String faixaDeSinal() {
        return "dentro ate " + rssiEntrada + " dBm, duvida ate " + rssiSaida
                + " dBm, chao abaixo de " + rssiPiso + " dBm";
    }

    /** Linha para o console: mostra a origem da distancia, nao so o numero. */
    public String paraConsole() {
        // A declared radius shows the metres and the band; a refused conversion shows its reason
        // without the band; no declaration shows only the band.
        if (origem == Origem.DECLARADO_PELO_OPERADOR) {
            return "raio inicial: " + metros + " m (declarado pelo operador; " + faixaDeSinal() + ")";
        }
        if (origem == Origem.CONVERSAO_RECUSADA) {
            return "raio inicial: nao informado (" + motivo + ")";
        }
        return "raio inicial: nao declarado (" + faixaDeSinal() + ")";
    }

    /** A compatibilidade em palavras simples. */
    public static String palavrasDeCompatibilidade(Compatibilidade compatibilidade) {
        // Switching on a null value throws NullPointerException; AMBIGUA and any unnamed constant
        // share the dead-band wording.
        switch (compatibilidade) {
            case DENTRO_DO_RAIO:
                return "dentro do raio";
            case ALEM_DO_RAIO:
                return "alem do raio";
            case RAIO_NAO_DECLARADO:
                return "raio nao declarado";
            case RADIO_SEM_RESPOSTA:
                return "o radio nao respondeu";
            case AMBIGUA:
            default:
                return "sinal na banda morta";
        }
    }

    @Override
    public String toString() {
        return "RaioDeAcao{" + codigoZona + " metros=" + metros + " origem=" + origem + "}";
    }

    /** De onde veio o numero. */
    public enum Origem {
        /** O operador declarou a distancia. */
        DECLARADO_PELO_OPERADOR,
        /** Nenhuma declaracao: sem numero nenhum. */
        NAO_DECLARADO,
        /** Faltou o que precisaria ser medido: dBm segue como fronteira calibrada, sem metro. */
        CONVERSAO_RECUSADA
    }

    /** O que se sabe dizer sobre o sinal em relacao ao raio. */
    public enum Compatibilidade {
        /** Sinal na classe de dentro. */
        DENTRO_DO_RAIO,
        /** Sinal na banda morta entre entrada e saida, ou sem classe. */
        AMBIGUA,
        /** Sinal na classe de fora. */
        ALEM_DO_RAIO,
        /** Ruido ou sinal abaixo do piso da zona. */
        RADIO_SEM_RESPOSTA,
        /** Sem numero declarado nao ha raio com que comparar. */
        RAIO_NAO_DECLARADO
    }
}
