/*
 * Holds one immutable alert rule: what it measures, the zone it covers, its level, its sound and
 * vibration flags, its silence after firing and a visit threshold for occupancy. padrao builds the
 * default global set, and seAplicaA filters rules by a session's zone. chaveMemoria gives the key
 * under which a firing is remembered per rule, zone and level. Changes go through comAtivo and
 * comNivel, which return new instances.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.List;

/**
 * Regra de alerta: alvo, zona opcional, nível, avisos sonoros/vibração e silêncio após disparo.
 */
public final class RegraAlerta {

    /** Duração da SESSÃO contra o limite de permanência. */
    public static final String ALVO_SESSAO = "SESSAO";

    /** Ocupação agregada contra a capacidade. */
    public static final String ALVO_OCUPACAO = "OCUPACAO";

    /** Detecção aguardando confirmação do operador. */
    public static final String ALVO_DETECTACAO = "DETECTACAO";

    private final String codigo;
    private final String rotulo;
    private final String alvo;
    private final String codigoZona; // null = todas as zonas
    private final NivelAlerta nivel;
    /**
     * Zero or negative means the rule has no limit of its own; see temLimiteProprio.
     */
    private final long limiteOverrideMs;
    private final boolean som;
    private final boolean vibracao;
    private final long silencioAposDisparoMs;
    private final int minimoVisitasParaOcupacao;
    private final boolean ativo;

    /**
     * Cria regra. Alvo nulo vira {@link #ALVO_SESSAO}; código de zona nulo ou em branco vira regra
     * global.
     *
     * @param silencioAposDisparoMs janela de silêncio; &lt;0 lança
     */
    public RegraAlerta(String codigo, String rotulo, String alvo, String codigoZona, NivelAlerta nivel,
            long limiteOverrideMs, boolean som, boolean vibracao, long silencioAposDisparoMs,
            int minimoVisitasParaOcupacao, boolean ativo) {
        // Only the silence is validated; every other number is stored as given.
        if (silencioAposDisparoMs < 0) {
            throw new IllegalArgumentException("silencio apos disparo negativo");
        }
        this.codigo = codigo;
        this.rotulo = rotulo;
        this.alvo = alvo == null ? ALVO_SESSAO : alvo;
        // The zone code is trimmed, so surrounding spaces do not stop a match in seAplicaA. A
        // blank code becomes null and makes the rule global.
        this.codigoZona = codigoZona == null || codigoZona.trim().isEmpty() ? null : codigoZona.trim();
        this.nivel = nivel;
        this.limiteOverrideMs = limiteOverrideMs;
        this.som = som;
        this.vibracao = vibracao;
        this.silencioAposDisparoMs = silencioAposDisparoMs;
        this.minimoVisitasParaOcupacao = minimoVisitasParaOcupacao;
        this.ativo = ativo;
    }

    /**
     * As 5 regras padrão do sistema.
     */
    public static List<RegraAlerta> padrao() {
        final List<RegraAlerta> regras = new ArrayList<>();
        // All five rules are active and global. Their silences are 5, 3, 10, 15 and 10 minutes.
        // Only REVISAO_DETECTACAO has its own limit, 120000 ms or two minutes, and only
        // SALAO_CHEIO sets a visit minimum, 4.
        regras.add(new RegraAlerta("AVISO_MESA", "Aproximando do limite", ALVO_SESSAO, null,
                NivelAlerta.AVISO, 0, false, false, 300_000L, 0, true));
        regras.add(new RegraAlerta("CRITICO_MESA", "Tempo excedido", ALVO_SESSAO, null,
                NivelAlerta.CRITICO, 0, true, true, 180_000L, 0, true));
        regras.add(new RegraAlerta("EXTREMO_MESA", "Muito acima do limite", ALVO_SESSAO, null,
                NivelAlerta.EXTREMO, 0, true, true, 600_000L, 0, true));
        regras.add(new RegraAlerta("SALAO_CHEIO", "Ocupacao acima da capacidade", ALVO_OCUPACAO, null,
                NivelAlerta.CRITICO, 0, false, false, 900_000L, 4, true));
        regras.add(new RegraAlerta("REVISAO_DETECTACAO", "Sessao esperando confirmacao", ALVO_DETECTACAO, null,
                NivelAlerta.REVISAO, 120_000L, false, true, 600_000L, 0, true));
        return regras;
    }

    /**
     * {@code true} se a regra está ativa e é global (codigoZona nulo) ou da zona informada.
     */
    public boolean seAplicaA(String codigoZonaDaSessao) {
        // An inactive rule never applies. The session zone is compared exactly and without
        // trimming, and a null session zone matches only global rules.
        return ativo && (codigoZona == null || codigoZona.equals(codigoZonaDaSessao));
    }

    /**
     * Chave de memória do disparo: código da regra, zona e nível.
     */
    public String chaveMemoria(String codigoZonaDaSessao) {
        // Example: CRITICO_MESA in zone Z1 gives CRITICO_MESA|Z1|CRITICO. A null session zone is
        // concatenated as the text null.
        return codigo + '|' + codigoZonaDaSessao + '|' + nivel.name();
    }

    public String codigo() {
        return codigo;
    }

    public String rotulo() {
        return rotulo;
    }

    public String alvo() {
        return alvo;
    }

    public String codigoZona() {
        return codigoZona;
    }

    public NivelAlerta nivel() {
        return nivel;
    }

    public long limiteOverrideMs() {
        return limiteOverrideMs;
    }

    public boolean temLimiteProprio() {
        return limiteOverrideMs > 0;
    }

    public boolean som() {
        return som;
    }

    public boolean vibracao() {
        return vibracao;
    }

    public long silencioAposDisparoMs() {
        return silencioAposDisparoMs;
    }

    public int minimoVisitasParaOcupacao() {
        return minimoVisitasParaOcupacao;
    }

    public boolean ativo() {
        return ativo;
    }

    public RegraAlerta comAtivo(boolean novoAtivo) {
        // Goes back through the constructor, so validation and normalization run again on values
        // that are already normalized.
        return new RegraAlerta(codigo, rotulo, alvo, codigoZona, nivel, limiteOverrideMs, som, vibracao,
                silencioAposDisparoMs, minimoVisitasParaOcupacao, novoAtivo);
    }

    /**
     * Cópia que ajusta só o nível, mantendo o demais.
     */
    public RegraAlerta comNivel(NivelAlerta novoNivel) {
        return new RegraAlerta(codigo, rotulo, alvo, codigoZona, novoNivel, limiteOverrideMs, som, vibracao,
                silencioAposDisparoMs, minimoVisitasParaOcupacao, ativo);
    }

    @Override
    public String toString() {
        // Inactive rules are flagged, and global ones omit the zone.
        return "RegraAlerta{" + codigo + ' ' + nivel + " alvo=" + alvo
                + (codigoZona == null ? "" : " zona=" + codigoZona) + (ativo ? "" : " INATIVA") + '}';
    }
}
