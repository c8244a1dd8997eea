/*
 * Builds the immutable panel line that explains a tag's coverage: a verdict, a visible sentence
 * and a justification. deItem runs checks in a fixed order: missing item, missing zone, no unit,
 * inactive registration, no sample, radio sample with its lever off, and then the engine state
 * combined with how the sample's signal class fits the zone's action radius. recusa and
 * deContagemWifi build lines for unmonitored items and for the local network's station count.
 * Callers read the verdict directly or through ehIncerto and pedeAtencaoDoOperador.
 */
package br.com.drateza.eco.dominio;

import br.com.drateza.eco.dominio.AlavancaDeAvaliacao.Alavanca;

/**
 * Linha do painel de cobertura de uma tag: a resposta visivel para
 * "de onde o Eco tirou isso?".
 */
public final class LinhaDeCobertura {

    public enum Veredito {
        /** Presenca confirmada pelo operador ou por Bluetooth dentro do raio. */
        CONFIRMADA,
        /** Presenca reforcada, sem alcance ou identidade firmados. */
        CORROBORADA,
        /** Falta amostra ou decisao do motor ou do operador. */
        AGUARDANDO,
        /** Amostra compativel com alem do raio declarado na zona. */
        FORA_DO_RAIO,
        /** Sinal nao traz cobertura nem exclusao. */
        AMBIGUA,
        /** Nenhum radio colhendo amostras. */
        NADA_COLHENDO,
        /** Item fora do monitoramento. */
        ITEM_NAO_CADASTRADO
    }

    private final Veredito veredito;
    /**
     * texto is the sentence shown on the panel, and motivo is the justification shown alongside
     * it.
     */
    private final String texto;
    private final String motivo;

    private LinhaDeCobertura(Veredito veredito, String texto, String motivo) {
        this.veredito = veredito;
        this.texto = texto;
        this.motivo = motivo;
    }

    /**
     * Deriva o veredito de um item a partir do estado que o motor ja
     * calculou e da ultima amostra. Funcao pura: mesmas entradas, mesma
     * linha.
     *
     * @param item        cadastro (pode ser null)
     * @param zona        calibracao da zona (pode ser null)
     * @param alavancas   alavancas de avaliacao; null usa o padrao da casa
     * @param raioDaZona  raio de acao; null usa o raio nao declarado da zona
     * @param estado      estado de presenca do motor
     * @param leitura     ultima amostra da serie, se houver
     */
    public static LinhaDeCobertura deItem(CatalogoTags.Registro item, ZonaConfig zona,
                                          AlavancaDeAvaliacao alavancas,
                                          RaioDeAcao raioDaZona,
                                          EstadoPresenca estado,
                                          Leitura leitura) {
        // A null lever set falls back to padraoDaCasa, so the methods below never see null levers.
        AlavancaDeAvaliacao a = alavancas != null ? alavancas
                : AlavancaDeAvaliacao.padraoDaCasa();

        if (item == null) {
            // The item is checked before the zone, so a null item with a null zone still yields
            // ITEM_NAO_CADASTRADO.
            return recusa("-(sem codigo)", "nenhum registro entregue ao console");
        }
        if (zona == null) {
            // This must come before the radius default, because RaioDeAcao.naoDeclarado is built
            // from the zone.
            return new LinhaDeCobertura(Veredito.AMBIGUA,
                    rotuloDoItem(item) + ": nao confirmado (zona nao informada)",
                    "sem faixa calibrada nao ha como dizer dentro ou alem do raio");
        }
        RaioDeAcao raio = raioDaZona != null ? raioDaZona
                : RaioDeAcao.naoDeclarado(zona);

        // The unit is checked before the active flag, so an inactive tag with no unit reports the
        // missing unit.
        if (item.unidade == null) {
            return recusa(rotuloDoItem(item), "a tag nao tem unidade cadastrada: nao ha o que contar");
        }
        if (!item.ativo) {
            return recusa(rotuloDoItem(item), "o cadastro desta tag esta desativado");
        }

        String rotulo = rotuloDoItem(item);
        String rz = zona.rotulo();

        // Without a sample the engine state is ignored. Only the levers decide between
        // NADA_COLHENDO and AGUARDANDO.
        if (leitura == null) {
            if (a.nadaColhendoDeRadio()) {
                return new LinhaDeCobertura(Veredito.NADA_COLHENDO,
                        rotulo + " em " + rz + ": nenhum radio colhendo ("
                                + raio.paraConsole() + ")",
                        "as duas alavancas de radio estao desligadas; so o toque"
                                + " do operador pode escrever a linha");
            }
            return new LinhaDeCobertura(Veredito.AGUARDANDO,
                    rotulo + " em " + rz + ": aguardando a primeira amostra ("
                            + raio.paraConsole() + ")",
                    "o motor ainda nao recebeu leitura desta serie");
        }

        // The rssi is passed as it stands, which is null for manual readings.
        ClasseSinal classe = zona.classificar(leitura.rssi());
        RaioDeAcao.Compatibilidade compat = raio.compatibilidadeDe(classe);
        // WIFI and MANUAL map to their own levers. Every other technology, BLE included, maps to
        // the Bluetooth lever.
        Alavanca fonte = alavancaDa(leitura.tecnologia());
        String nomeFonte = AlavancaDeAvaliacao.nomeDe(fonte);

        // Amostra de radio com a alavanca desligada fica explicada, nunca
        // entra como verdade. O toque do operador nao passa por aqui.
        if (leitura.tecnologia() != Tecnologia.MANUAL
                && a.estado(fonte) == AlavancaDeAvaliacao.Estado.DESLIGADA) {
            // Reached only for radio samples whose lever is DESLIGADA. Manual touches skip this
            // and go on to the state checks.
            return new LinhaDeCobertura(Veredito.AMBIGUA,
                    rotulo + ": nao confirmado (amostra de " + nomeFonte
                            + " com a alavanca desligada)",
                    a.recusaDeAutoridade(fonte, "usar esta amostra"));
        }

        // With the engine at PRESENTE, a manual touch is CONFIRMADA whatever the compatibility,
        // and a Wi-Fi sample is at most CORROBORADA. Only Bluetooth samples are judged by the
        // radius below.
        if (estado == EstadoPresenca.PRESENTE) {
            if (leitura.tecnologia() == Tecnologia.MANUAL) {
                return new LinhaDeCobertura(Veredito.CONFIRMADA,
                        rotulo + " em " + rz + ": confirmado pelo operador ("
                                + raio.paraConsole() + ")",
                        "toque do operador vale como fato, com confianca MANUAL no rastro");
            }
            if (leitura.tecnologia() == Tecnologia.WIFI) {
                return new LinhaDeCobertura(Veredito.CORROBORADA,
                        rotulo + " em " + rz + ": corroborado pela contagem da rede ("
                                + raio.paraConsole() + ")",
                        a.recusaDeAutoridade(Alavanca.WIFI_DO_LOCAL, "firmar esta presenca"));
            }
            // Bluetooth: o veredito segue a compatibilidade da amostra com o raio.
            if (compat == RaioDeAcao.Compatibilidade.RAIO_NAO_DECLARADO) {
                // An undeclared radius still lets the presence stand as corroborated, with the
                // radius's own reason attached.
                return new LinhaDeCobertura(Veredito.CORROBORADA,
                        rotulo + " em " + rz + ": confirmado pela histerese, raio nao declarado",
                        "o fato existe, a legenda de alcance nao: " + raio.motivo());
            }
            if (compat == RaioDeAcao.Compatibilidade.DENTRO_DO_RAIO) {
                return new LinhaDeCobertura(Veredito.CONFIRMADA,
                        rotulo + " em " + rz + ": confirmado por Bluetooth ("
                                + compatParaTexto(compat, raio) + ")",
                        "motor em PRESENTE com amostra dentro da faixa calibrada da zona");
            }
            if (compat == RaioDeAcao.Compatibilidade.ALEM_DO_RAIO) {
                // A sample beyond the radius does not contradict PRESENTE, but the line refuses to
                // confirm it.
                return new LinhaDeCobertura(Veredito.FORA_DO_RAIO,
                        rotulo + " em " + rz + ": nao confirmado ("
                                + compatParaTexto(compat, raio) + ")",
                        "a amostra mais recente esta alem da fronteira calibrada, o que"
                                + " nao contradiz o motor e nao sustenta alcance");
            }
            // Any other compatibility value ends here as AMBIGUA, with its words and the zone code
            // in the justification.
            return new LinhaDeCobertura(Veredito.AMBIGUA,
                    rotulo + " em " + rz + ": nao confirmado ("
                            + compatParaTexto(compat, raio) + ")",
                    RaioDeAcao.palavrasDeCompatibilidade(compat)
                            + " na banda da zona " + zona.codigo());
        }

        // AUSENTE gets its own line only when the sample is beyond the radius. AUSENTE with any
        // other compatibility falls through to the final AMBIGUA line.
        if (estado == EstadoPresenca.AUSENTE && compat == RaioDeAcao.Compatibilidade.ALEM_DO_RAIO) {
            return new LinhaDeCobertura(Veredito.FORA_DO_RAIO,
                    rotulo + " em " + rz + ": fora do raio esperado ("
                            + compatParaTexto(compat, raio) + ")",
                    "ausente e compativel com estar alem do raio: nao e presenca em outro lugar");
        }

        // PERDIDO always waits for the operator, whatever the compatibility of the last sample.
        if (estado == EstadoPresenca.PERDIDO) {
            // Sinal perdido nao vira saida sozinho: o operador decide.
            return new LinhaDeCobertura(Veredito.AGUARDANDO,
                    rotulo + " em " + rz + ": sinal perdido, o operador decide ("
                            + compatParaTexto(compat, raio) + ")",
                    "ausencia de amostra nao prova saida");
        }

        if (estado == EstadoPresenca.CANDIDATO_ENTRADA
                || estado == EstadoPresenca.CANDIDATO_SAIDA) {
            // Both candidate states share the AGUARDANDO verdict and differ only in the wording.
            return new LinhaDeCobertura(Veredito.AGUARDANDO,
                    rotulo + " em " + rz + ": "
                            + (estado == EstadoPresenca.CANDIDATO_ENTRADA
                                ? "candidato a entrada" : "candidato a saida")
                            + " (" + compatParaTexto(compat, raio) + ")",
                    "a janela da zona ainda nao fechou os votos");
        }

        // Demais estados: a amostra nao decide a histerese.
        return new LinhaDeCobertura(Veredito.AMBIGUA,
                rotulo + " em " + rz + ": nao confirmado (" + compatParaTexto(compat, raio) + ")",
                "motor em " + estado + " com amostra " + classe
                        + "; nada aqui decide histerese");
    }

    /**
     * Linha de item fora do monitoramento, com o motivo da recusa.
     */
    public static LinhaDeCobertura recusa(String dono, String porque) {
        // The caller's reason goes into the visible text, while the justification is the same
        // fixed sentence for every refusal.
        return new LinhaDeCobertura(Veredito.ITEM_NAO_CADASTRADO,
                dono + ": nao monitorado (" + porque + ")",
                "o Eco so monitora objeto cadastrado - mesa, comanda, cartao, objeto"
                        + " - e nunca pessoa");
    }

    /**
     * Linha de cobertura da contagem de estacoes visiveis na rede local:
     * reforca o diagnostico mas nao identifica a unidade. Com a alavanca
     * desligada, nada e colhido.
     */
    public static LinhaDeCobertura deContagemWifi(AlavancaDeAvaliacao alavancas,
                                                  int aps) {
        AlavancaDeAvaliacao a = alavancas != null ? alavancas
                : AlavancaDeAvaliacao.padraoDaCasa();
        // The lever is checked before the count, so a negative count with the lever off still
        // reads NADA_COLHENDO.
        if (a.estado(Alavanca.WIFI_DO_LOCAL) == AlavancaDeAvaliacao.Estado.DESLIGADA) {
            return new LinhaDeCobertura(Veredito.NADA_COLHENDO,
                    "contagem da rede local: desligada na alavanca",
                    "a semente do esquema diz 0 e nada colhe ate o lojista ligar");
        }
        // Zero is a valid count and yields a CORROBORADA line showing "0 estacoes".
        if (aps < 0) {
            return new LinhaDeCobertura(Veredito.AMBIGUA,
                    "contagem da rede local: nao informada (veio " + aps + ")",
                    "numero negativo nao e contagem de pontos de acesso");
        }
        return new LinhaDeCobertura(Veredito.CORROBORADA,
                "contagem da rede local: " + aps + " estacoes, sem identidade",
                a.recusaDeAutoridade(Alavanca.WIFI_DO_LOCAL, "virar presenca de unidade"));
    }

    private static Alavanca alavancaDa(Tecnologia tecnologia) {
        if (tecnologia == Tecnologia.WIFI) return Alavanca.WIFI_DO_LOCAL;
        if (tecnologia == Tecnologia.MANUAL) return Alavanca.MANUAL_DO_OPERADOR;
        return Alavanca.BLUETOOTH_DA_ZONA;
    }

    private static String rotuloDoItem(CatalogoTags.Registro item) {
        // Example: a unit labelled "mesa" with a blank rotulo and tag "T7" gives "mesa T7". A
        // missing unit uses "item".
        String tipo = item.unidade == null ? "item" : item.unidade.rotulo();
        String nome = item.rotulo == null || item.rotulo.trim().isEmpty()
                ? item.codigoTag : item.rotulo.trim();
        return tipo + " " + nome;
    }

    private static String compatParaTexto(RaioDeAcao.Compatibilidade compat,
                                          RaioDeAcao raio) {
        String base = RaioDeAcao.palavrasDeCompatibilidade(compat);
        // Meters are appended only when the compatibility is inside or beyond the radius, the two
        // cases that name a distance.
        if (compat == RaioDeAcao.Compatibilidade.DENTRO_DO_RAIO
                || compat == RaioDeAcao.Compatibilidade.ALEM_DO_RAIO) {
            return base + " de " + raio.metros() + " m";
        }
        return base;
    }

    public Veredito veredito() {
        return veredito;
    }

    public String texto() {
        return texto;
    }

    public String motivo() {
        return motivo;
    }

    /** True em tudo que nao e CONFIRMADA. */
    public boolean ehIncerto() {
        // CORROBORADA also counts as uncertain here.
        return veredito != Veredito.CONFIRMADA;
    }

    /**
     * True quando a linha pede acao do operador: aguardando, nada
     * colhendo ou item nao cadastrado.
     */
    public boolean pedeAtencaoDoOperador() {
        // FORA_DO_RAIO and AMBIGUA are uncertain but do not ask for the operator's attention.
        return veredito == Veredito.AGUARDANDO
                || veredito == Veredito.NADA_COLHENDO
                || veredito == Veredito.ITEM_NAO_CADASTRADO;
    }

    @Override
    public String toString() {
        return "LinhaDeCobertura{" + veredito + " \"" + texto + "\"}";
    }
}
