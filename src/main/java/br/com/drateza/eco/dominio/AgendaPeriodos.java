/*
 * Keeps operating periods in insertion order and answers which one applies at an instant.
 * vigenteEm returns the first period whose contem accepts the instant and, when a zone is given,
 * whose seAplicaA accepts that zone, so registration order settles conflicts. limitePara uses that
 * lookup with the session's zone to pick a residence limit, or returns the default it is given.
 * sobreposicoes reports pairs of active periods that may clash, so the order-based choice can be
 * checked. The list changes only through adicionar and has no synchronization.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lista ordenada de periodos de operacao; o primeiro periodo cadastrado que cobre o instante vale.
 */
public final class AgendaPeriodos {

    /**
     * Order matters: earlier entries win in vigenteEm and are named as the winner in
     * sobreposicoes.
     */
    private final List<PeriodoOperacao> periodos = new ArrayList<>();

    /**
     * Returns this so calls can be chained; there is no check for null or duplicate periods.
     */
    public AgendaPeriodos adicionar(PeriodoOperacao periodo) {
        periodos.add(periodo);
        return this;
    }

    /**
     * Lunch is added before dinner, so lunch wins if the two ever cover the same instant.
     */
    public static AgendaPeriodos padraoRestaurante() {
        return new AgendaPeriodos()
                .adicionar(PeriodoOperacao.almocoPadrao())
                .adicionar(PeriodoOperacao.jantarPadrao());
    }

    /**
     * Periodo vigente no instante, sem filtrar por zona.
     *
     * @return o periodo, ou {@code null} se nenhum cobre o instante
     */
    public PeriodoOperacao vigenteEm(long instante) {
        // A null zone skips the zone filter entirely.
        return vigenteEm(instante, null);
    }

    /**
     * Primeiro periodo que cobre o instante e se aplica a zona.
     *
     * @param instante instante consultado
     * @param zona     codigo da zona, ou {@code null} para qualquer zona
     * @return o periodo, ou {@code null} se nenhum serve
     */
    public PeriodoOperacao vigenteEm(long instante, String zona) {
        for (PeriodoOperacao periodo : periodos) {
            if (!periodo.contem(instante)) {
                continue;
            }
            // With a null zone only time is checked; a non-null zone must also be accepted by the
            // period.
            if (zona != null && !periodo.seAplicaA(zona)) {
                continue;
            }
            return periodo;
        }
        return null;
    }

    /**
     * Limite de residencia para a sessao no instante.
     *
     * @param sessao         sessao avaliada
     * @param instante       instante da avaliacao
     * @param limitePadraoMs limite usado quando nenhum periodo se aplica
     * @return limite do periodo vigente, ou o limite padrao
     */
    public long limitePara(Sessao sessao, long instante, long limitePadraoMs) {
        // The session's zone code is passed as is; a null code means any period covering the
        // instant can win.
        PeriodoOperacao atual = vigenteEm(instante, sessao.codigoZona());
        return atual != null ? atual.limiteResidenciaMs() : limitePadraoMs;
    }

    /**
     * @return visao somente leitura dos periodos
     */
    public List<PeriodoOperacao> listar() {
        // Callers see later additions through this view but cannot change the list.
        return Collections.unmodifiableList(periodos);
    }

    /**
     * Descreve os pares de periodos ativos que cobrem o mesmo horario na mesma zona.
     *
     * @return uma linha por sobreposicao encontrada
     */
    public List<String> sobreposicoes() {
        List<String> problemas = new ArrayList<>();
        // Each unordered pair is visited once because j starts after i, so n periods give n(n-1)/2
        // checks; 4 periods give 6.
        for (int i = 0; i < periodos.size(); i++) {
            for (int j = i + 1; j < periodos.size(); j++) {
                PeriodoOperacao a = periodos.get(i);
                PeriodoOperacao b = periodos.get(j);
                if (!a.ativo() || !b.ativo()) {
                    continue;
                }
                // The zone test runs one way only: the earlier period a must accept b's zone code.
                if (!a.seAplicaA(b.codigoZona())) {
                    continue;
                }
                if (horariosSeSobrepem(a, b)) {

                    // a is always the earlier entry, which is why the message names it as the one
                    // that wins.
                    problemas.add(a.rotulo() +" e " + b.rotulo() +" cobrem o mesmo horario; vale "+ a.rotulo()+ " por ordem de cadastro");
                }
            }
        }
        return problemas;
    }

    /**
     * Treats each pair of minute values as a half-open range, so ranges that only touch, such as
     * 660-900 and 900-1080, are not reported.
     */
    private static boolean horariosSeSobrepem(PeriodoOperacao a, PeriodoOperacao b) {
        long ai = a.minutoInicio(), af = a.minutoFim();
        long bi = b.minutoInicio(), bf = b.minutoFim();

        boolean meiaNoite = a.atravessaMeiaNoite() || b.atravessaMeiaNoite();
        if (meiaNoite) {
            // periodos que atravessam a meia-noite sao tratados como sobrepostos
            return true;
        }
        // For example, 660-900 and 840-1080 overlap because 660 < 1080 and 840 < 900.
        return ai < bf && bi < af;
    }

    @Override
    public String toString() {
        return "AgendaPeriodos" + periodos;
    }
}
