/*
 * Static model of the invitation card: it builds the card's text lines, one block per front, the
 * collapsed/open toggle and the log line for an open request. linhasVisiveis always starts with
 * linhaDoConvite and appends linhasDoCorpo. That body is empty when collapsed; otherwise it chains
 * the fixed text sections and one blocoDa per front. Each list returned is freshly built and
 * wrapped unmodifiable. Addresses go out through enderecoOficial, and ancorarNaCasa accepts a
 * string only when it equals one of the two constants exactly.
 */
package br.com.drateza.eco.comum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Modelo do convite as outras frentes da casa.
 *
 * <p>E um cartao estatico: mostra o que o produto faz no proprio aparelho e
 * deixa abrir, no navegador, um dos dois enderecos oficiais da casa. Os dois
 * enderecos sao constantes fixas; nenhum outro e aceito.</p>
 */
public final class ConviteDaCasa {

    /** Enderecos oficiais das duas frentes. */
    static final String ENDERECO_FROTAS =
            "https://cso.valenorte.example/";
    /**
     * Package-private like its sibling, so outside code gets both addresses only through
     * enderecoOficial or blocoDa, and tests them with ehEnderecoDaCasa.
     */
    static final String ENDERECO_TRANSPORTES =
            "https://cso-transp.valenorte.example/disponibilidade.html";

    /**
     * Public label constants; rotuloDoRecolher chooses between the two visibility labels below
     * according to the state.
     */
    public static final String ROTULO_DO_BOTAO = "Abrir no navegador";
    public static final String ROTULO_PARA_MOSTRAR = "Mostrar convite";
    public static final String ROTULO_PARA_OCULTAR = "Ocultar convite";

    /** Nome do produto usado nos textos do convite. */
    private static final String ECO = MarcaDrateZa.PRODUTO_ECO;

    /**
     * A private constructor keeps the class from being instantiated; every member is static.
     */
    private ConviteDaCasa() {
        // Sem estado: o convite e leitura estatica.
    }

    // ---------------------------------------------------------------------
    // Texto da pagina, em portugues simples.
    // ---------------------------------------------------------------------

    /** Titulo exibido no topo do convite. */
    public static String titulo() {
        return "O que o " + ECO + " permite no aparelho";
    }

    /** Cabecalho que abre a secao das frentes da casa. */
    public static String tituloDaLinha() {
        return "As outras frentes da casa: " + MarcaDrateZa.LINHA_CSO;
    }

    /** Linha curta que aparece antes do convite, em qualquer estado. */
    public static String linhaDoConvite() {
        return ECO + " roda no aparelho da casa, e a casa tem duas outras frentes"
                + " no navegador: gestao de frotas e gestao de transportes.";
    }

    /** O que o produto faz no proprio aparelho. */
    public static List<String> oQueOEcoFaz() {
        // Each call builds a new list, so one caller cannot alter the text another caller reads.
        List<String> linhas = new ArrayList<String>();
        linhas.add("Le o fluxo e a presenca no recinto sem depender de internet.");
        linhas.add("Compara o tempo de residencia de cada setor com o limite do turno.");
        linhas.add("Mostra o painel de quatro cores na propria tela de operacao.");
        return Collections.unmodifiableList(linhas);
    }

    /** O limite do aparelho, dito logo abaixo do que o produto faz. */
    public static String limitacaoDeAparelho() {
        return "Aparelho bloqueado ou em standby, radio sem amostra, permissao"
                + " negada ou economia extrema de bateria nao sao problema do"
                + " caixa: a tela fica cinza e pede confirmacao, em vez de"
                + " inventar um numero.";
    }

    /** Nomes das quatro cores do painel, na ordem exibida ao operador. */
    public static List<String> nomesDasCores() {
        // Same order as the lines of painelDeCores, so index i here names the colour of line i
        // there.
        List<String> nomes = new ArrayList<String>();
        nomes.add("Verde");
        nomes.add("Amarelo");
        nomes.add("Vermelho");
        nomes.add("Cinza");
        return Collections.unmodifiableList(nomes);
    }

    /** As quatro cores do painel, com o que cada uma diz. */
    public static List<String> painelDeCores() {
        List<String> linhas = new ArrayList<String>();
        // These percentage thresholds are display text only; nothing in this class computes them.
        linhas.add("Verde: fluxo e residencia abaixo de 80 % do limite do turno.");
        linhas.add("Amarelo: pre-alarme entre 80 % e 100 % do limite."
                + " Liberar unidade, abrir fila, liberar saida lateral.");
        linhas.add("Vermelho: limite do turno excedido (100 % ou mais)."
                + " Acima de 130 % e o mesmo vermelho, muito acima do limite.");
        linhas.add("Cinza: o numero ainda nao esta pronto para ser lido."
                + " Nao e vermelho, e nunca aparece como verde.");
        return Collections.unmodifiableList(linhas);
    }

    /** A linha de independencia entre o produto e a linha CSO. */
    public static String linhaDeIndependencia() {
        return ECO + " nao exige conta, chave de servico nem contratacao da"
                + " linha CSO para operar."
                + " Usar o CSO hoje nao inclui " + ECO + ","
                + " e " + ECO + " nao inclui o CSO.";
    }

    // ---------------------------------------------------------------------
    // As duas frentes. Mesmo modelo, estagios e enderecos diferentes.
    // ---------------------------------------------------------------------

    /** As duas frentes, na ordem em que o cartao as lista. */
    public static List<Frente> frentes() {
        // The order FROTAS then TRANSPORTES sets the order of the front blocks in linhasDoCorpo.
        List<Frente> frentes = new ArrayList<Frente>();
        frentes.add(Frente.FROTAS);
        frentes.add(Frente.TRANSPORTES);
        return Collections.unmodifiableList(frentes);
    }

    /** Chave estavel da frente, em letras minusculas; e o que vai ao log. */
    public static String chaveDa(Frente frente) {
        // Each per-front lookup refuses null with field "frente" before choosing, because the
        // two-way comparison below would otherwise send null to the transport branch.
        if (frente == null) {
            throw new RecusaConvite("frente nula nao tem chave", "frente");
        }
        // Two-way choice: any value other than FROTAS gets the transport key, which covers the
        // enum as it stands.
        return frente == Frente.FROTAS ? "frotas" : "transportes";
    }

    /** Nome visivel da frente. */
    public static String nomeDa(Frente frente) {
        if (frente == null) {
            throw new RecusaConvite("frente nula nao tem nome", "frente");
        }
        return frente == Frente.FROTAS
                ? MarcaDrateZa.CSO_FROTAS : MarcaDrateZa.CSO_TRANSPORTES;
    }

    /** Estagio de cada frente. */
    public static String seloDa(Frente frente) {
        if (frente == null) {
            throw new RecusaConvite("frente nula nao tem selo", "frente");
        }
        return frente == Frente.FROTAS
                ? "Disponivel - em producao"
                : "Em desenvolvimento - alvo 08/11/2028";
    }

    /** A ressalva de cada frente. */
    public static String ressalvaDa(Frente frente) {
        if (frente == null) {
            throw new RecusaConvite("frente nula nao tem ressalva", "frente");
        }
        if (frente == Frente.FROTAS) {
            return "Inventario de veiculos, abastecimento, manutencao e"
                    + " qualidade operacional, no navegador, sem instalar"
                    + " nada. A pagina da casa diz o que ele nao faz: nao"
                    + " emite nota fiscal e nao e rastreador.";
        }
        return "Operacao de transportes, com localizacao pelo celular do"
                + " motorista (a casa chama isso de Virtual Tracker). A"
                + " pagina de disponibilidade do CSO e literal: nao ha"
                + " arquivo publico agora, e a data nao libera a entrega"
                + " sozinha.";
    }

    /** Endereco oficial da frente. */
    public static String enderecoOficial(Frente frente) {
        if (frente == null) {
            throw new RecusaConvite("frente nula nao tem endereco", "frente");
        }
        return frente == Frente.FROTAS ? ENDERECO_FROTAS : ENDERECO_TRANSPORTES;
    }

    /** Diz se o texto e exatamente um dos dois enderecos da casa. */
    public static boolean ehEnderecoDaCasa(String url) {
        // Exact, case-sensitive string equality. Null returns false because equals is called on
        // the constants, and a variant differing only by a trailing slash or a query does not
        // match.
        return ENDERECO_FROTAS.equals(url)
                || ENDERECO_TRANSPORTES.equals(url);
    }

    /** Devolve o endereco so se for um dos dois da casa; senao recusa. */
    public static String ancorarNaCasa(String url) {
        // Null and empty are refused first with their own message. Anything else must pass
        // ehEnderecoDaCasa, and the accepted value is returned unchanged.
        if (url == null || url.length() == 0) {
            throw new RecusaConvite("endereco vazio nao e aberto no navegador", "url");
        }
        if (!ehEnderecoDaCasa(url)) {
            throw new RecusaConvite("endereco fora dos dois da casa; esperado "
                    + ENDERECO_FROTAS + " ou " + ENDERECO_TRANSPORTES, "url");
        }
        return url;
    }

    /**
     * Linhas do corpo do convite, na ordem em que aparecem. Recolhido, o
     * corpo nao tem linhas.
     *
     * @param estado estado do convite.
     * @return linhas do corpo, na ordem em que o aparelho as desenha.
     */
    public static List<String> linhasDoCorpo(Estado estado) {
        // Null is refused even though a collapsed card has no body, so callers must always pass a
        // state.
        if (estado == null) {
            throw new RecusaConvite("estado nulo nao tem corpo", "estado");
        }
        List<String> linhas = new ArrayList<String>();
        // Collapsed gives an empty unmodifiable list rather than null, so linhasVisiveis can
        // append it unconditionally.
        if (estado == Estado.RECOLHIDO) {
            return Collections.unmodifiableList(linhas);
        }
        // Open body order is the title, 3 product lines, the device limit, 4 colour lines, the
        // section heading, the independence line, then 4 lines per front. With two fronts that is
        // 1+3+1+4+1+1+8 = 19 lines.
        linhas.add(titulo());
        linhas.addAll(oQueOEcoFaz());
        linhas.add(limitacaoDeAparelho());
        linhas.addAll(painelDeCores());
        linhas.add(tituloDaLinha());
        linhas.add(linhaDeIndependencia());
        for (Frente frente : frentes()) {
            linhas.addAll(blocoDa(frente));
        }
        return Collections.unmodifiableList(linhas);
    }

    /**
     * Texto completo que o caixa le, em cada estado: a linha do convite
     * sempre e, depois, o corpo.
     *
     * @param estado estado do convite.
     * @return texto completo, convite primeiro, mudando so o corpo.
     */
    public static List<String> linhasVisiveis(Estado estado) {
        List<String> linhas = new ArrayList<String>();
        // The invitation line comes first in every state: collapsed gives 1 line and open gives
        // 20.
        linhas.add(linhaDoConvite());
        linhas.addAll(linhasDoCorpo(estado));
        return Collections.unmodifiableList(linhas);
    }

    // ---------------------------------------------------------------------
    // Recolhido por padrao.
    // ---------------------------------------------------------------------

    /** Estado inicial: o convite comeca recolhido. */
    public static Estado estadoInicial() {
        return Estado.RECOLHIDO;
    }

    /** Liga ou desliga o convite por um toque. */
    public static Estado alternar(Estado estado) {
        if (estado == null) {
            throw new RecusaConvite("estado nulo nao alterna", "estado");
        }
        // Any state other than ABERTO toggles to ABERTO; from estadoInicial, one tap opens and a
        // second tap collapses.
        return estado == Estado.ABERTO ? Estado.RECOLHIDO : Estado.ABERTO;
    }

    /** A acao de abrir so e oferecida com o convite aberto. */
    public static boolean ofereceAcao(Estado estado) {
        // Null gives false here rather than a refusal, unlike alternar and rotuloDoRecolher.
        return estado == Estado.ABERTO;
    }

    /** Rotulo do botao que mostra ou oculta o convite. */
    public static String rotuloDoRecolher(Estado estado) {
        if (estado == null) {
            throw new RecusaConvite("estado nulo nao tem rotulo", "estado");
        }
        return estado == Estado.ABERTO ? ROTULO_PARA_OCULTAR : ROTULO_PARA_MOSTRAR;
    }

    /** Frase curta que acompanha um toque recusado. */
    public static String textoDaFalha(Falha falha) {
        // Null and NENHUMA both give "", so only SEM_NAVEGADOR produces text.
        if (falha == null) {
            return "";
        }
        if (falha == Falha.SEM_NAVEGADOR) {
            return "Sem navegador neste aparelho, o convite continua valido:"
                    + " abra o endereco da casa em outro aparelho ou no"
                    + " computador. Nada da sua operacao foi perdido.";
        }
        return "";
    }

    /** Linha de log de um toque: so a frente e o resultado. */
    public static String paraLog(Frente frente, Falha falha) {
        if (frente == null) {
            throw new RecusaConvite(
                    "frente nula nao vai para o log", "frente");
        }
        String chave = chaveDa(frente);
        // A null falha is treated like NENHUMA and logged as delivered; only SEM_NAVEGADOR
        // produces the returned-request line.
        if (falha == Falha.SEM_NAVEGADOR) {
            return "convite[" + chave + "] pedido de abertura devolvido:"
                    + " sem navegador instalado";
        }
        return "convite[" + chave + "] pedido de abertura entregue ao sistema";
    }

    // ---------------------------------------------------------------------
    // Afirmacoes estruturais.
    // ---------------------------------------------------------------------

    /** O convite nao e tela modal. */
    public static boolean eModal() {
        // These four answers take no input and are constants; they match the rest of the class,
        // which keeps no state and makes no network call.
        return false;
    }

    /** O convite nao pede permissao. */
    public static boolean precisaDePermissao() {
        return false;
    }

    /** O convite nao faz chamada de rede. */
    public static boolean requerInternet() {
        return false;
    }

    /** O convite nao promete arquivo nem entrega. */
    public static boolean prometeArquivo() {
        return false;
    }

    // ---------------------------------------------------------------------

    /** Frente do CSO listada no convite. */
    public enum Frente {

        /**
         * The declaration order has no effect on the card, because frentes() adds both constants
         * explicitly instead of using values().
         */
        FROTAS,

        TRANSPORTES
    }

    /**
     * Bloco de uma frente: nome, selo, ressalva e endereco.
     *
     * @param frente frente cujo bloco preenche o cartao.
     * @return linhas do bloco, na ordem em que o aparelho as desenha.
     */
    public static List<String> blocoDa(Frente frente) {
        // A null front fails at nomeDa before any line is added; a valid front always yields
        // exactly 4 lines, in the order name, stage, caveat, address.
        List<String> linhas = new ArrayList<String>();
        linhas.add(nomeDa(frente));
        linhas.add(seloDa(frente));
        linhas.add(ressalvaDa(frente));
        linhas.add(enderecoOficial(frente));
        return Collections.unmodifiableList(linhas);
    }

    /** Estado de exibicao do corpo do convite. */
    public enum Estado {

        /** Corpo visivel. */
        ABERTO,

        /** Corpo recolhido. */
        RECOLHIDO
    }

    /** Desfecho possivel do toque no botao de abrir. */
    public enum Falha {

        /** O pedido de abertura foi entregue. */
        NENHUMA,

        /** Nao ha navegador para receber o pedido. */
        SEM_NAVEGADOR
    }
}
