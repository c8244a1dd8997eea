/*
 * Turns coverage sessions into Wi-Fi samples. It keeps only non-null sessions flagged valid and
 * takes their distinct entry instants in ascending order. For each instant it counts the sessions
 * present at that instant and those entering exactly then.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Transforma sessoes de cobertura em uma serie de amostras de Wi-Fi.
 */
public final class AmostrasDeSessoes {

    private AmostrasDeSessoes() {
    }

    /**
     * Uma amostra por instante de entrada distinto das sessoes validas, com quantas sessoes estavam
     * presentes nesse instante e quantas entraram nele.
     *
     * @param sessoes sessoes a considerar; {@code null} vale como lista vazia
     * @return amostras em ordem de instante, somente leitura
     */
    public static List<RelatorioCobertura.AmostraWifi> deSessoes(List<SessaoCobertura> sessoes) {
        
        // Filtering first means null entries and invalid sessions never affect either the instants
        // or the counts.
        List<SessaoCobertura> validas = new ArrayList<SessaoCobertura>();
        if (sessoes != null) {
            for (SessaoCobertura sessao : sessoes) {
                if (sessao != null && sessao.valida) {
                    validas.add(sessao);
                }
            }
        }

        // TreeSet drops repeated entry instants and iterates in ascending order, so two sessions
        // entering at the same instant yield a single sample.
        TreeSet<Long> instantes = new TreeSet<Long>();
        for (SessaoCobertura sessao : validas) {
            instantes.add(sessao.entrada);
        }

        List<RelatorioCobertura.AmostraWifi> amostras = new ArrayList<RelatorioCobertura.AmostraWifi>();
        // Every valid session is scanned for each instant, so the work grows with distinct
        // instants times sessions.
        for (long instante : instantes) {
            int presentes = 0;
            int chegando = 0;
            for (SessaoCobertura sessao : validas) {
                // Both ends are inclusive. For sessions [10,20] and [20,30], the sample at 10 has
                // presentes 1 and chegando 1, and the sample at 20 has presentes 2 and chegando 1.
                if (sessao.entrada <= instante && sessao.saida >= instante) {
                    presentes++;
                }
                if (sessao.entrada == instante) {
                    chegando++;
                }
            }
            amostras.add(new RelatorioCobertura.AmostraWifi(instante, presentes, chegando));
        }
        // Null or empty input yields an empty list, and the result cannot be changed.
        return Collections.unmodifiableList(amostras);
    }
}
