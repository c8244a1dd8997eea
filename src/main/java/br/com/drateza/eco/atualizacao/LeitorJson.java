/*
 * Parses the update channel's JSON text into plain Java values by recursive descent over a single
 * string, moved through by a cursor. ler makes a fresh reader for each call, reads one value,
 * skips the whitespace after it and refuses any leftover text. valor picks objeto, array, cadena,
 * literal or numero by the first significant character, and each of these moves the shared cursor
 * pos past what it reads. A node counter and a depth argument cap the size and nesting of the
 * document. Every syntax error throws RecusaCanal, and since the constructor is private, each
 * reader serves a single document.
 */
package br.com.drateza.eco.atualizacao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * O leitor do JSON do canal de updates, sem biblioteca nem Android.
 *
 * <p>Regras:
 * <ul>
 *   <li>um nome de campo aparece uma vez só por objeto — o repetido é recusado;</li>
 *   <li>números saem como {@link LeitorJson.Numero}; quem pede
 *       {@link LeitorJson.Numero#comoInteiro()} recebe recusa nominal se o
 *       número tiver fração ou expoente;</li>
 *   <li>o aninhamento tem teto ({@value #PROFUNDIDADE_MAXIMA}) e o corpo,
 *       orçamento de nós ({@value #NOS_MAXIMOS}).</li>
 * </ul>
 *
 * <p>O que sai daqui: String, {@link LeitorJson.Numero}, Boolean, List, Map
 * e null onde o JSON tinha null.
 */
public final class LeitorJson {

    /**
     * The root is at depth 0 and valor refuses depth above 8; nine nested arrays around a 1 put
     * the 1 at depth 9 and fail.
     */
    public static final int PROFUNDIDADE_MAXIMA = 8;
    /**
     * Counts every value read, whether the root, a member value or an array item, but not field
     * names.
     */
    public static final int NOS_MAXIMOS = 4096;

    private final String texto;
    /**
     * Index of the next unread character, shared by every parse method.
     */
    private int pos;
    private int nos;

    private LeitorJson(String texto) {
        this.texto = texto;
    }

    /** Lê o corpo inteiro: é um JSON, com espaço à vontade, e nada depois. */
    public static Object ler(String corpo) {
        if (corpo == null) {
            throw new RecusaCanal("corpo vazio");
        }
        LeitorJson leitor = new LeitorJson(corpo);
        Object raiz = leitor.valor(0);
        // Trailing whitespace is allowed; anything else left over is refused, and up to 12 of its
        // characters are shown.
        leitor.espirar();
        if (leitor.pos < leitor.texto.length()) {
            throw new RecusaCanal("sobrou texto depois do documento JSON",
                    leitor.texto.substring(leitor.pos, Math.min(leitor.texto.length(), leitor.pos + 12)));
        }
        return raiz;
    }

    private Object valor(int profundidade) {
        if (profundidade > PROFUNDIDADE_MAXIMA) {
            throw new RecusaCanal("documento mais profundo do que o manifesto do canal permite");
        }
        // Counted before parsing, so the 4097th value fails even if it is a plain number.
        nos++;
        if (nos > NOS_MAXIMOS) {
            throw new RecusaCanal("documento com mais nos do que o manifesto do canal permite");
        }
        espirar();
        // atual throws at the end of input, so an empty or all-whitespace body ends as "documento
        // cortado no meio".
        char c = atual();
        switch (c) {
            case '{':
                return objeto(profundidade);
            case '[':
                return array(profundidade);
            case '"':
                return cadena();
            // Dispatch looks only at the first letter and literal checks the whole word, so "nul"
            // fails; text left after the word, as in "truex", is caught by the caller's comma or
            // closing check, or by ler.
            case 't':
                return literal("true", Boolean.TRUE);
            case 'f':
                return literal("false", Boolean.FALSE);
            case 'n':
                return literal("null", null);
            default:
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return numero();
                }
                throw new RecusaCanal("comeco de valor que nao e JSON", String.valueOf(c));
        }
    }

    private Map<String, Object> objeto(int profundidade) {
        Map<String, Object> mapa = new LinkedHashMap<>();
        pos++; // {
        espirar();
        if (atual() == '}') {
            pos++;
            return mapa;
        }
        while (true) {
            // A trailing comma, as in {"a":1,}, lands here on '}' and is refused as a field name
            // without quotes.
            espirar();
            if (atual() != '"') {
                throw new RecusaCanal("nome de campo sem aspas", String.valueOf(atual()));
            }
            String nome = cadena();
            espirar();
            if (atual() != ':') {
                throw new RecusaCanal("campo sem dois-pontos", nome);
            }
            pos++;
            // Checked after the colon and before the value is read; containsKey rather than get,
            // so a field whose earlier value was null still counts as repeated.
            if (mapa.containsKey(nome)) {
                throw new RecusaCanal("campo repetido no mesmo objeto", nome);
            }
            mapa.put(nome, valor(profundidade + 1));
            espirar();
            char c = atual();
            if (c == ',') {
                pos++;
                continue;
            }
            if (c == '}') {
                pos++;
                return mapa;
            }
            throw new RecusaCanal("objeto sem virgula nem chave de fechamento", String.valueOf(c));
        }
    }

    private List<Object> array(int profundidade) {
        List<Object> itens = new ArrayList<>();
        pos++; // [
        espirar();
        if (atual() == ']') {
            pos++;
            return itens;
        }
        while (true) {
            // A trailing comma, as in [1,], makes valor see ']' and refuse it as the start of a
            // value.
            itens.add(valor(profundidade + 1));
            espirar();
            char c = atual();
            if (c == ',') {
                pos++;
                continue;
            }
            if (c == ']') {
                pos++;
                return itens;
            }
            throw new RecusaCanal("lista sem virgula nem fechamento", String.valueOf(c));
        }
    }

    private String cadena() {
        StringBuilder saida = new StringBuilder();
        pos++; // "
        while (pos < texto.length()) {
            char c = texto.charAt(pos++);
            if (c == '"') {
                return saida.toString();
            }
            // Raw control characters must arrive escaped; a literal tab inside quotes is refused.
            if (c < 0x20) {
                throw new RecusaCanal("caractere de controle dentro de texto",
                        "0x" + Integer.toHexString(c));
            }
            if (c != '\\') {
                saida.append(c);
                continue;
            }
            if (pos >= texto.length()) {
                throw new RecusaCanal("escape no fim do documento");
            }
            char escape = texto.charAt(pos++);
            switch (escape) {
                case '"':
                    saida.append('"');
                    break;
                case '\\':
                    saida.append('\\');
                    break;
                case '/':
                    saida.append('/');
                    break;
                case 'b':
                    saida.append('\b');
                    break;
                case 'f':
                    saida.append('\f');
                    break;
                case 'n':
                    saida.append('\n');
                    break;
                case 'r':
                    saida.append('\r');
                    break;
                case 't':
                    saida.append('\t');
                    break;
                case 'u':
                    saida.append(unicode());
                    break;
                default:
                    throw new RecusaCanal("escape que nao existe em JSON", String.valueOf(escape));
            }
        }
        throw new RecusaCanal("texto sem aspas de fechamento");
    }

    private char unicode() {
        if (pos + 4 > texto.length()) {
            throw new RecusaCanal("escape unicode cortado");
        }
        int valor = 0;
        for (int i = 0; i < 4; i++) {
            int digito = Character.digit(texto.charAt(pos + i), 16);
            if (digito < 0) {
                throw new RecusaCanal("escape unicode com letra que nao e hexadecimal",
                        texto.substring(pos, pos + 4));
            }
            // Reads big-endian hex; "00e9" gives 0,0,14,9, that is 14*16+9 = 233.
            valor = valor * 16 + digito;
        }
        pos += 4;
        return (char) valor;
    }

    private Object literal(String palavra, Object resultado) {
        if (!texto.startsWith(palavra, pos)) {
            throw new RecusaCanal("palavra reservada escrita errado", palavra);
        }
        pos += palavra.length();
        return resultado;
    }

    private Object numero() {
        int inicio = pos;
        boolean fracao = false;
        boolean expoente = false;
        if (atual() == '-') {
            pos++;
        }
        // "0", "-0" and "0.5" pass; "012" is refused and shows "01".
        if (atual() == '0') {
            pos++;
            if (pos < texto.length() && Character.isDigit(texto.charAt(pos))) {
                throw new RecusaCanal("numero com zero a esquerda", texto.substring(inicio, pos + 1));
            }
        } else {
            // A lone "-" or "-x" fails here, because digitos needs at least one digit.
            digitos();
        }
        if (pos < texto.length() && texto.charAt(pos) == '.') {
            fracao = true;
            pos++;
            // "1." is refused: a fraction needs at least one digit after the point, and the same
            // holds after an exponent.
            digitos();
        }
        if (pos < texto.length() && (texto.charAt(pos) == 'e' || texto.charAt(pos) == 'E')) {
            expoente = true;
            pos++;
            if (pos < texto.length() && (texto.charAt(pos) == '+' || texto.charAt(pos) == '-')) {
                pos++;
            }
            digitos();
        }
        // The exact text is kept without conversion, so large or fractional values lose nothing
        // until a caller asks for a form.
        return new Numero(texto.substring(inicio, pos), fracao, expoente);
    }

    private void digitos() {
        int inicio = pos;
        while (pos < texto.length() && Character.isDigit(texto.charAt(pos))) {
            pos++;
        }
        if (pos == inicio) {
            throw new RecusaCanal("numero sem digito",
                    texto.substring(inicio, Math.min(texto.length(), inicio + 8)));
        }
    }

    /** Espaço de manifesto: espaço, tabulação, quebra. Nada de vertical. */
    private void espirar() {
        while (pos < texto.length()) {
            char c = texto.charAt(pos);
            // Only these four characters count as whitespace; other controls, such as form feed,
            // are refused outside strings.
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                pos++;
            } else if (c < 0x20) {
                throw new RecusaCanal("caractere de controle fora de texto",
                        "0x" + Integer.toHexString(c));
            } else {
                return;
            }
        }
    }

    private char atual() {
        if (pos >= texto.length()) {
            // fim always throws, so charAt is never reached with pos at the end.
            fim();
        }
        return texto.charAt(pos);
    }

    private void fim() {
        throw new RecusaCanal("documento cortado no meio");
    }

    /**
     * Um número JSON guardado como o texto lido. Quem entende o campo pede a
     * forma que quer, e a forma impossível é recusada.
     */
    public static final class Numero {
        /**
         * The raw number text, as returned by texto and toString.
         */
        private final String token;
        private final boolean temFracao;
        private final boolean temExpoente;

        Numero(String token, boolean temFracao, boolean temExpoente) {
            this.token = token;
            this.temFracao = temFracao;
            this.temExpoente = temExpoente;
        }

        public String texto() {
            return token;
        }

        /**
         * O número inteiro, sem meio-termo: fração, expoente ou estouro de
         * long são recusa nominal.
         */
        public long comoInteiro() {
            // Refused on syntax, not value: "1.0" and "1e3" are refused even though both are whole
            // numbers.
            if (temFracao || temExpoente) {
                throw new RecusaCanal("numero com fracao ou expoente onde se esperava inteiro", token);
            }
            try {
                return Long.parseLong(token);
            } catch (NumberFormatException estouro) {
                throw new RecusaCanal("inteiro fora do intervalo que o Eco guarda", token);
            }
        }

        /** Um código de versão: inteiro não-negativo que cabe em int. */
        public int comoCodigo() {
            long valor = comoInteiro();
            // Accepts 0 through 2147483647; -1 and 2147483648 are refused.
            if (valor < 0 || valor > Integer.MAX_VALUE) {
                throw new RecusaCanal("codigo de versao fora do intervalo que o Android aceita", token);
            }
            return (int) valor;
        }

        @Override
        public String toString() {
            return token;
        }
    }
}
