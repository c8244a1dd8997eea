/*
 * Keeps an in-memory map from a normalized tag code to its Registro, with lookup, removal, listing
 * and resolution of the unit code a tag stands for. Every method that takes a tag code passes it
 * through chave first, so registering, finding and removing agree on case and outer spaces. The
 * backing LinkedHashMap preserves insertion order for listar and has no synchronization of its
 * own.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Catalogo em memoria de TAG -> zona ou sala.
 *
 * A busca e local pura: tabela de dispersao, sem I/O nem lock. A chave e o
 * codigo da TAG sem espacos nas pontas e em maiusculas.
 *
 * Regras:
 *  - TAG desconhecida NAO eh erro: a busca devolve null.
 *  - Registrar uma TAG ja existente substitui o registro anterior.
 */
public final class CatalogoTags {

    /** Uma TAG cadastrada e para qual unidade de zona ela aponta. */
    public static final class Registro {
        public final String codigoTag;
        public final UnidadeSessao unidade;
        /** Identificador curto do objeto no cliente (ex.: "Z2-FILTRO-03"). */
        public final String codigoObjeto;
        /** Nome humano para a tela e para o relatorio. */
        public final String rotulo;
        /**
         * Inactive records stay in the catalog: buscar and unidadeDaTag still find them, and only
         * buscarAtiva hides them.
         */
        public final boolean ativo;

        public Registro(String codigoTag, UnidadeSessao unidade,
                        String codigoObjeto, String rotulo, boolean ativo) {
            this.codigoTag = codigoTag;
            this.unidade = unidade;
            this.codigoObjeto = codigoObjeto;
            this.rotulo = rotulo;
            this.ativo = ativo;
        }

        @Override public String toString() {
            return codigoTag + " -> " + unidade.rotulo() + " " +
                    (rotulo == null ? codigoTag : rotulo) + (ativo ? "" : " (inativa)");
        }
    }

    private final Map<String, Registro> porTag = new LinkedHashMap<String, Registro>();

    /** Insere/atualiza uma TAG. */
    public void registrar(Registro registro) {
        // Replacing an existing tag keeps its original position in listar, because LinkedHashMap
        // does not reorder a key on re-insertion.
        porTag.put(chave(registro.codigoTag), registro);
    }

    /**
     * This shortcut always registers the tag as active.
     */
    public void registrar(String codigoTag, UnidadeSessao unidade, String codigoObjeto, String rotulo) {
        registrar(new Registro(codigoTag, unidade, codigoObjeto, rotulo, true));
    }

    /** Remove uma TAG. */
    public void remover(String codigoTag) {
        porTag.remove(chave(codigoTag));
    }

    /** Busca o registro, ou null se a TAG eh desconhecida. */
    public Registro buscar(String codigoTag) {
        return porTag.get(chave(codigoTag));
    }

    /** Busca apenas se estiver ATIVA; null caso contrario. */
    public Registro buscarAtiva(String codigoTag) {
        Registro r = buscar(codigoTag);
        return (r != null && r.ativo) ? r : null;
    }

    public boolean contem(String codigoTag) {
        return porTag.containsKey(chave(codigoTag));
    }

    public int tamanho() {
        return porTag.size();
    }

    /** Lista imutavel de todos os registros, na ordem de insercao. */
    public List<Registro> listar() {
        return Collections.unmodifiableList(new ArrayList<Registro>(porTag.values()));
    }

    /**
     * Resolve a unidade de uma TAG: o codigo do objeto, se preenchido, ou o
     * proprio codigo da TAG; null se a TAG nao esta cadastrada.
     */
    public String unidadeDaTag(String codigoTag) {
        Registro r = buscar(codigoTag);
        if (r == null) return null;
        // A blank codigoObjeto such as "  " counts as absent. The fallback returns the tag code as
        // stored in the record, not the normalized key.
        return (r.codigoObjeto != null && !r.codigoObjeto.trim().isEmpty())
                ? r.codigoObjeto : r.codigoTag;
    }

    private static String chave(String codigoTag) {
        // A null code maps to the empty key, so null lookups return whatever was registered under
        // an empty or blank code instead of throwing. For example, " z2-a " becomes "Z2-A".
        return codigoTag == null ? "" : codigoTag.trim().toUpperCase();
    }
}
