/*
 * Builds a scan filter keyed on a single 128-bit service UUID. porServicoProprio requires a
 * catalog, normalizes the UUID through normalizarUuid and wraps it as the only Criterio. The
 * catalog is queried on each call to count active tags, and that count decides whether the scanner
 * stays silent and feeds the one-line summary. normalizarUuid checks for inputs shaped like a
 * device address, the all-zero UUID and a 16-bit short code, each with its own message, before
 * checking the 8-4-4-4-12 form.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Filtro de varredura pelo servico da casa, por UUID de 128 bits, e nunca
 * pelo endereço físico do aparelho. O catálogo diz quantas tags ativas a
 * varredura procura.
 */
public final class FiltroDeVarredura {

    /** Um critério: um servico da casa. */
    public static final class Criterio {
        /** servico de 128 bits, em hexadecimal maiúsculo. */
        public final String uuidServico;

        /**
         * Private, so criteria come only from porServicoProprio, one per filter, which is why
         * uuidServico can read index 0.
         */
        private Criterio(String uuidServico) {
            this.uuidServico = uuidServico;
        }

        @Override public String toString() {
            return "servico=" + uuidServico;
        }
    }

    private static final String HEX = "0123456789ABCDEF";

    /** O UUID de 128 bits zerado, recusado como servico da casa. */
    private static final String UUID_NULO = "00000000-0000-0000-0000-000000000000";

    private final List<Criterio> criterios;
    /** Não muda o que se varre: conta as tags ativas que a varredura procura. */
    private final CatalogoTags catalogo;

    private FiltroDeVarredura(List<Criterio> criterios, CatalogoTags catalogo) {
        // Wrapped read-only, so callers of criterios() cannot add or remove entries.
        this.criterios = Collections.unmodifiableList(criterios);
        this.catalogo = catalogo;
    }

    /**
     * Cria o filtro pelo servico da casa. O catálogo é obrigatório.
     */
    public static FiltroDeVarredura porServicoProprio(String uuidServico, CatalogoTags catalogo) {
        // Checked before the UUID, so a missing catalog is reported even when the UUID is also
        // bad.
        if (catalogo == null) {
            throw new IllegalArgumentException(
                    "catalogo ausente: sem catalogo nao ha o que procurar, e "
                    + "escuta geral e justamente o que a casa recusou");
        }
        List<Criterio> criterios = new ArrayList<>();
        criterios.add(new Criterio(normalizarUuid(uuidServico)));
        return new FiltroDeVarredura(criterios, catalogo);
    }

    /** Normaliza para maiúsculas e valida a forma canônica 8-4-4-4-12. */
    public static String normalizarUuid(String uuidServico) {
        if (uuidServico == null || uuidServico.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "uuidServico vazio: sem servico proprio o filtro vira escuta "
                    + "geral de tudo que anuncia no recinto");
        }
        // Trimmed and upper-cased before every check, so lowercase input and surrounding spaces
        // are accepted and the returned text is upper case.
        String t = uuidServico.trim().toUpperCase();
        // Formatos "quase", cada um apontando para o erro certo:
        // o endereço físico, o código curto de 16 bits e o UUID zerado.
        if (t.indexOf(':') >= 0 || (t.length() == 12 && soHexadecimal(t))) {
            throw new IllegalArgumentException(
                    "\"" + uuidServico.trim() + "\" tem formato de endereco de aparelho. "
                    + ScanThrottleGuard.motivoParaNaoFiltrarPorEndereco());
        }
        if (UUID_NULO.equals(t)) {
            throw new IllegalArgumentException(
                    "\"" + uuidServico.trim() + "\" e o UUID nulo: alguem colou zero "
                    + "no lugar do servico da casa, e o filtro casaria com nada");
        }
        // Four hex characters such as "A1B2" get their own message instead of the generic form
        // error.
        if (t.length() == 4 && soHexadecimal(t)) {
            throw new IllegalArgumentException(
                    "\"" + uuidServico.trim() + "\" e numero curto de 16 bits, que "
                    + "pertence ao registro publico compartilhado de servicos; o "
                    + "servico proprio da casa e de 128 bits");
        }
        if (!ehUuid128(t)) {
            throw new IllegalArgumentException(
                    "\"" + uuidServico.trim() + "\" nao e um UUID de 128 bits na "
                    + "forma canonica 8-4-4-4-12: forma errada nao casa com anuncio "
                    + "nenhum, e a tela fica cinza sem ninguem explicar o motivo");
        }
        return t;
    }

    private static boolean soHexadecimal(String t) {
        for (int i = 0; i < t.length(); i++) {
            if (HEX.indexOf(t.charAt(i)) < 0) return false;
        }
        return true;
    }

    private static boolean ehUuid128(String t) {
        // The canonical form has 36 characters: 32 hex digits plus 4 dashes.
        if (t.length() != 36) return false;
        int[] grupos = {8, 4, 4, 4, 12};
        int ponto = 0;
        for (int g = 0; g < grupos.length; g++) {
            if (g > 0) {
                if (t.charAt(ponto) != '-') return false;
                ponto++;
            }
            // ponto walks the string group by group, expecting a dash before each group after the
            // first; with every group valid it stops at 36.
            for (int i = 0; i < grupos[g]; i++, ponto++) {
                if (HEX.indexOf(t.charAt(ponto)) < 0) return false;
            }
        }
        return ponto == t.length();
    }

    public List<Criterio> criterios() { return criterios; }

    /** O servico da casa, em hexadecimal maiúsculo: o do PRIMEIRO critério. */
    public String uuidServico() { return criterios.get(0).uuidServico; }

    public int tamanho() { return criterios.size(); }

    /** Quantas tags ATIVAS o catálogo tem. */
    public int tagsProcuradas() {
        int n = 0;
        // Recounted from catalogo.listar() on each call, so catalog changes show up without
        // rebuilding the filter.
        for (CatalogoTags.Registro r : catalogo.listar()) {
            if (r.ativo) n++;
        }
        return n;
    }

    /** Sem tag ativa no catálogo, o Eco fica mudo. */
    public boolean deveFicarMudo() { return tagsProcuradas() == 0; }

    /**
     * A descrição do filtro em uma linha, para a tela.
     */
    public String resumo() {
        // Queries the catalog twice, once for the count and again through deveFicarMudo.
        return "varre so o servico " + uuidServico()
                + " e da nome pelas " + tagsProcuradas()
                + " tag(s) ativa(s) do catalogo"
                + (deveFicarMudo() ? " -- sem tag ativa, o Eco fica mudo de proposito" : "");
    }

    /** Sempre false: o filtro nunca usa o endereço físico do aparelho. */
    public boolean dependeDeEnderecoFisico() { return false; }
}
