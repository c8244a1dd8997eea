/*
 * Names the units a presence can be opened for, each with a lowercase label; de turns a free-form
 * name into a unit.
 */
package br.com.drateza.eco.dominio;

/**
 * A que unidade a presenca e aberta.
 */
public enum UnidadeSessao {
    MESA("mesa"),
    COMANDA("comanda"),
    CARTAO("cartao"),
    OBJETO("objeto");

    private final String rotulo;

    UnidadeSessao(String rotulo) {
        this.rotulo = rotulo;
    }

    public String rotulo() {
        return rotulo;
    }

    /** Busca pelo nome, sem diferenciar maiusculas; {@link #MESA} quando nada bate. */
    public static UnidadeSessao de(String nome) {
        if (nome == null) return MESA;
        for (UnidadeSessao u : values()) {
            // Trims and ignores case, so " Comanda " gives COMANDA. An unknown name, like null,
            // falls back to MESA.
            if (u.name().equalsIgnoreCase(nome.trim())) return u;
        }
        return MESA;
    }
}
