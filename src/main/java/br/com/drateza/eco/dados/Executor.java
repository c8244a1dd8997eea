/*
 * Defines how SQL text is run against some backend: implementations supply querying, inserting
 * with a generated key, plain execution and transactions. The default helpers build on consultar
 * to read one scalar from the first row. Each row comes back as a Fila, which holds nullable
 * strings and converts a column only when it is read. A NULL column becomes 0, false or null,
 * depending on the accessor.
 */
package br.com.drateza.eco.dados;

import java.util.List;

/**
 * Abstração mínima de "executar SQL": o núcleo monta o SQL e cada
 * implementação o executa na infraestrutura que tiver.
 */
public interface Executor {

    /** Executa uma consulta e devolve as linhas como texto (inclusive NULL). */
    List<Fila> consultar(String sql);

    /** Executa um comando de inserção e devolve a chave gerada. */
    long inserir(String sql);

    /** Executa um comando SQL de alteração/DDL, sem retorno de chave. */
    void executar(String sql);

    /** Executa um bloco de trabalho como unidade transacional. */
    void emTransacao(Runnable trabalho);

    /** Consulta rápida para leituras escalares simples. */
    default long primeiroLongo(String sql, long fallback) {
        List<Fila> linhas = consultar(sql);
        // Fallback is returned only when there is no row at all. A first row whose first column is
        // NULL yields 0 through longo, not the fallback.
        if (linhas.isEmpty()) {
            return fallback;
        }
        return linhas.get(0).longo(0);
    }

    /** Consulta rápida para leituras escalares textuais. */
    default String primeiroTexto(String sql) {
        List<Fila> linhas = consultar(sql);
        if (linhas.isEmpty()) {
            return null;
        }
        return linhas.get(0).texto(0);
    }

    /** Conta linhas de uma tabela simples sem expor detalhes do backend. */
    default long contar(String tabela) {
        // tabela goes into the SQL text as is, so it must be a bare table name. Because COUNT(*)
        // normally returns one row, -1 shows up only when the backend returns no rows.
        return primeiroLongo("SELECT COUNT(*) FROM " + tabela, -1L);
    }

    /** Linha de resultado neutra em relação à implementação. */
    final class Fila {

        private final String[] valores;

        public Fila(String[] valores) {
            // Cloning keeps later writes to the caller's array from changing this row.
            this.valores = valores.clone();
        }

        public int colunas() {
            return valores.length;
        }

        public boolean nulo(int indice) {
            return valores[indice] == null;
        }

        public String texto(int indice) {
            return valores[indice];
        }

        public long longo(int indice) {
            String bruto = valores[indice];
            // Surrounding spaces are trimmed, so " 42 " gives 42. Non-numeric text throws
            // NumberFormatException, and an index past colunas() throws
            // ArrayIndexOutOfBoundsException.
            return bruto == null ? 0L : Long.parseLong(bruto.trim());
        }

        public Long longoOpcional(int indice) {
            String bruto = valores[indice];
            return bruto == null ? null : Long.valueOf(bruto.trim());
        }

        public int inteiro(int indice) {
            String bruto = valores[indice];
            // The value is parsed as a long and then narrowed by cast, so only its low 32 bits
            // survive. inteiroOpcional instead parses as an int directly.
            return bruto == null ? 0 : (int) Long.parseLong(bruto.trim());
        }

        public Integer inteiroOpcional(int indice) {
            String bruto = valores[indice];
            return bruto == null ? null : Integer.valueOf(bruto.trim());
        }

        public boolean booleano(int indice) {
            String bruto = valores[indice];
            // Only NULL and "0" (after trimming) are false; any other text, such as "1" or "2", is
            // true.
            return bruto != null && !"0".equals(bruto.trim());
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("Fila{");
            for (int i = 0; i < valores.length; i++) {
                // Values are joined with ", ", and a NULL column prints as null.
                sb.append(i == 0 ? "" : ", ").append(valores[i]);
            }
            return sb.append('}').toString();
        }
    }
}
