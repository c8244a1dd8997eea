/*
 * Bridge plugin that lets the web side reach the coverage jobs of the shared OperacaoLocal: open
 * the coverage screen, pick the sensing source, read the session report and the accumulated
 * count, and reset or restore that count. Bad input and the operation's own refusals reject the
 * call with their message.
 */
package br.com.drateza.eco.aparelho;

import android.content.Intent;

import br.com.drateza.eco.dominio.RelatorioCobertura;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.function.Supplier;

@CapacitorPlugin(name = "EcoCoverage")
public class EcoCoveragePlugin extends Plugin {

    @PluginMethod
    public void abrirCobertura(PluginCall call) {
        getActivity().startActivity(new Intent(getContext(), TelaCobertura.class));
        call.resolve();
    }

    @PluginMethod
    public void selecionarFonte(PluginCall call) {
        responder(call, () -> {
            operacao().selecionarFonteCobertura(fonte(call), System.currentTimeMillis());
            return new JSObject().put("fonte", operacao().fonteCobertura().name());
        });
    }

    @PluginMethod
    public void relatorio(PluginCall call) {
        responder(call, () -> {
            RelatorioCobertura.Periodo periodo = RelatorioCobertura.Periodo.valueOf(
                    call.getString("periodo", RelatorioCobertura.Periodo.DIA.name()));
            RelatorioCobertura.Resultado resultado = operacao().relatorioSessoesCobertura(
                    fonte(call), periodo, System.currentTimeMillis());
            return new JSObject()
                    .put("fonte", resultado.fonte.name())
                    .put("periodo", resultado.periodo.name())
                    .put("totalPassagens", resultado.totalPassagens)
                    .put("visitasNaMedia", resultado.visitasNaMedia)
                    .put("sessoesEmAndamento", resultado.sessoesEmAndamento)
                    .put("saidasInferidas", resultado.saidasInferidas)
                    .put("tempoMedioMs", resultado.tempoMedioMs)
                    .put("medianaMs", resultado.medianaMs)
                    .put("inicio", resultado.inicio)
                    .put("fim", resultado.fim);
        });
    }

    @PluginMethod
    public void contagem(PluginCall call) {
        responder(call, () -> {
            OperacaoLocal.ContagemAcumulada contagem =
                    operacao().contagemAcumulada(fonte(call), System.currentTimeMillis());
            return new JSObject().put("sessoes", contagem.sessoes).put("inicio", contagem.inicio);
        });
    }

    @PluginMethod
    public void zerarContagem(PluginCall call) {
        responder(call, () -> {
            operacao().zerarContagem(fonte(call), System.currentTimeMillis());
            return new JSObject();
        });
    }

    @PluginMethod
    public void restaurarContagem(PluginCall call) {
        responder(call, () -> new JSObject().put("restaurada", operacao().restaurarContagem(fonte(call))));
    }

    /** Resolve com o resultado do trabalho, ou recusa com a mensagem da entrada recusada. */
    private static void responder(PluginCall call, Supplier<JSObject> trabalho) {
        try {
            call.resolve(trabalho.get());
        } catch (IllegalArgumentException recusa) {
            call.reject(recusa.getMessage());
        }
    }

    private OperacaoLocal operacao() {
        return ((EcoAplicacao) getContext().getApplicationContext()).operacao();
    }

    /** A fonte pedida pelo lado web; ausente ou desconhecida e recusada. */
    private static RelatorioCobertura.Fonte fonte(PluginCall call) {
        String nome = call.getString("fonte");
        if (nome == null) {
            throw new IllegalArgumentException("fonte de cobertura obrigatoria");
        }
        return RelatorioCobertura.Fonte.valueOf(nome);
    }
}
