/*
 * Runs a mandatory first shutdown step and then the cleanup steps in the given order. Each step's
 * RuntimeException is caught, and the names of failed steps are collected into a Relatorio. Passo
 * validates its name and action at construction.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Encerramento em passos nomeados.
 *
 * O primeiro passo, a gravacao do estado aberto, e obrigatorio. Os passos
 * seguintes sao a melhor limpeza possivel: cada um tenta, e um erro em um deles
 * nao impede o proximo. A ordem e travada aqui, onde o JUnit olha.
 */
public final class EncerramentoSeguro {

    private EncerramentoSeguro() {}

    /**
     * Um passo do encerramento, com nome, para o relatorio dizer O QUE falhou
     * em vez de um "houve erro" cego.
     */
    public static final class Passo {
        private final String nome;
        private final Runnable acao;

        public Passo(String nome, Runnable acao) {
            // A blank name is rejected and the kept name is trimmed, so report entries carry no
            // outer spaces.
            if (nome == null || nome.trim().isEmpty()) {
                throw new IllegalArgumentException("o passo da saida precisa de nome");
            }
            if (acao == null) {
                throw new IllegalArgumentException("o passo da saida precisa de uma acao");
            }
            this.nome = nome.trim();
            this.acao = acao;
        }

        public String nome() {
            return nome;
        }

        void executar() {
            acao.run();
        }
    }

    /**
     * Os nomes dos passos que falharam. Vazio quando nada falhou.
     */
    public static final class Relatorio {
        private final List<String> falhas;

        Relatorio(List<String> falhas) {
            // executar builds this list fresh and keeps no other reference, so the report cannot
            // change after it is returned.
            this.falhas = Collections.unmodifiableList(falhas);
        }

        public boolean limpo() {
            return falhas.isEmpty();
        }

        public List<String> falhas() {
            return falhas;
        }
    }

    /**
     * Roda os passos na ordem em que vieram. Uma falha em qualquer passo e
     * anotada no relatorio e nao impede os passos seguintes.
     *
     * @throws IllegalArgumentException se o primeiro passo for ausente, que e
     *         programacao, nao borda de campo.
     */
    public static Relatorio executar(Passo registrarEncerramento, Passo... limpezas) {
        if (registrarEncerramento == null) {
            throw new IllegalArgumentException("a gravacao do estado aberto e obrigatoria");
        }
        List<String> falhas = new ArrayList<String>();
        // Only RuntimeException is caught: an Error thrown by any step propagates and the
        // remaining steps do not run.
        try {
            registrarEncerramento.executar();
        } catch (RuntimeException regurgito) {
            falhas.add(registrarEncerramento.nome());
        }
        // A null varargs array means only the first step was run.
        if (limpezas == null) {
            return new Relatorio(falhas);
        }
        for (Passo passo : limpezas) {
            // Null cleanup steps are skipped and leave no entry in the report. Two failing steps
            // with the same name yield two identical entries.
            if (passo == null) {
                continue;
            }
            try {
                passo.executar();
            } catch (RuntimeException regurgito) {
                falhas.add(passo.nome());
            }
        }
        return new Relatorio(falhas);
    }
}
