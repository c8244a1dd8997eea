/*
 * Turns radio window events from EstadoDosRadios into rows of janela_radio and keeps, per radio,
 * the database id of the row still open. conectar must run first: it rebuilds that map and the
 * radio state from rows inside the retention period, and only then registers this object as
 * listener. janelaAberta inserts a row and stores its id; janelaFechada removes the id and closes
 * that row. Counters record writes, refused events, and openings recovered or lost after insert
 * failures.
 */
package br.com.drateza.eco.dados;

import br.com.drateza.eco.dominio.EstadoDosRadios;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Ponte radio &rarr; banco: cada janela de radio emitida pelo
 * {@link EstadoDosRadios} vira uma linha em {@code janela_radio}.
 *
 * <p>Recebe as callbacks do {@link EstadoDosRadios}, converte em SQL via
 * {@link EsquemaBanco} e executa no {@link Executor}.
 */
public final class ProjetorRadios implements EstadoDosRadios.OuvidorDeRadios {

    private final Executor exec;

    /** Radio -> id da linha ainda aberta no banco. */
    private final Map<EstadoDosRadios.Radio, Long> linhaAberta =
            new EnumMap<EstadoDosRadios.Radio, Long>(EstadoDosRadios.Radio.class);

    /**
     * escritas counts successful SQL writes, including the close done during recovery. recusas
     * counts rows or events skipped because the radio name or open row is unknown, or the insert
     * returned a negative id.
     */
    private long escritas;
    private long recusas;

    /** Quantas vezes a primeira abertura falhou e a segunda tentativa gravou. */
    private long aberturasRecuperadas;

    /** Quantas vezes a abertura nao conseguiu ser gravada. */
    private long aberturasTravadas;

    public ProjetorRadios(Executor exec) {
        if (exec == null) {
            throw new IllegalArgumentException("executor obrigatorio");
        }
        this.exec = exec;
    }

    /**
     * Restaura o estado a partir do banco e so depois passa a escutar, para que
     * a restauracao nao gere novas gravacoes.
     */
    public void conectar(EstadoDosRadios estado) {
        restaurarNo(estado);
        estado.definirOuvidor(this);
    }

    /**
     * Reconstitui o estado do {@link EstadoDosRadios} a partir das linhas de
     * {@code janela_radio} dentro do periodo de retencao configurado. Janelas
     * sem fim continuam abertas e sua linha e lembrada para o fechamento.
     */
    public void restaurarNo(EstadoDosRadios estado) {
        // Clearing drops ids from an earlier restore, so only rows read now can be closed later.
        linhaAberta.clear();
        long retencaoDias = ProjetorBanco.diasDeConfig(exec, "retencao_janelas_dias", 180L);
        // The cutoff is now minus days × 86,400,000 ms. With the default of 180 days, that is
        // 15,552,000,000 ms before the current time.
        long limiteMs = System.currentTimeMillis()
                - retencaoDias * 86_400_000L;
        List<EstadoDosRadios.Janela> recuperadas = new ArrayList<EstadoDosRadios.Janela>();
        // Columns are read by position: 0 is the row id, 1 the radio name, 2 the on flag, 3 the
        // start and 4 the nullable end.
        for (Executor.Fila f : exec.consultar(EsquemaBanco.consultaJanelasRadio(limiteMs))) {
            EstadoDosRadios.Radio radio = radioDe(f.texto(1));
            if (radio == null) {
                recusas++;
                continue;
            }
            Long fim = f.longoOpcional(4);
            if (fim == null) {
                // Janela aberta. Lembra da linha para fechar no futuro.
                linhaAberta.put(radio, Long.valueOf(f.longo(0)));
                // An open window is rebuilt with 0 as its end time.
                recuperadas.add(new EstadoDosRadios.Janela(radio, f.booleano(2), f.longo(3), 0L));
            } else {
                recuperadas.add(new EstadoDosRadios.Janela(radio, f.booleano(2), f.longo(3), fim.longValue()));
            }
        }
        estado.restaurar(recuperadas);
    }

    @Override
    public void janelaAberta(EstadoDosRadios.Janela janela) {
        long id;
        try {
            id = inserir(janela);
        } catch (RuntimeException primeiraTentativa) {
            // Falhou a insercao: fecha a janela que ainda estiver aberta para
            // este radio e tenta inserir de novo.
            try {
                // If this close throws, nothing is retried. Any id already in linhaAberta for this
                // radio stays in place.
                exec.executar(EsquemaBanco.fecharJanelaAbertaDoRadio(
                        janela.radio.name(), janela.inicioMs));
            } catch (RuntimeException fecharQuebrou) {
                aberturasTravadas++;
                return;
            }
            // The close counts as a write even if the retry below fails.
            escritas++;
            try {
                id = inserir(janela);
            } catch (RuntimeException segundaTentativa) {
                // The stale id is dropped, so a later janelaFechada for this radio is counted as a
                // refusal instead of closing an older row.
                linhaAberta.remove(janela.radio);
                aberturasTravadas++;
                return;
            }
            aberturasRecuperadas++;
        }
        // This check also runs after a recovered retry, so one opening can raise both
        // aberturasRecuperadas and recusas.
        if (id < 0L) {
            recusas++;
            return;
        }
        linhaAberta.put(janela.radio, Long.valueOf(id));
        escritas++;
    }

    private long inserir(EstadoDosRadios.Janela janela) {
        // The fourth argument is the wall-clock time at which the write happens, separate from the
        // window's own start.
        return exec.inserir(EsquemaBanco.insertJanelaRadio(
                janela.radio.name(),
                janela.ligado,
                janela.inicioMs,
                System.currentTimeMillis()));
    }

    @Override
    public void janelaFechada(EstadoDosRadios.Janela janela) {
        // Removing the id before the SQL runs means each open row is closed at most once. If
        // executar throws, the exception propagates and the close is not retried.
        Long id = linhaAberta.remove(janela.radio);
        if (id == null) {
            recusas++;
            return;
        }
        exec.executar(EsquemaBanco.fecharJanelaRadio(id.longValue(), janela.fimMs));
        escritas++;
    }

    public long escritas() {
        return escritas;
    }

    public long recusas() {
        return recusas;
    }

    public long aberturasRecuperadas() {
        return aberturasRecuperadas;
    }

    public long aberturasTravadas() {
        return aberturasTravadas;
    }

    private static EstadoDosRadios.Radio radioDe(String nome) {
        if (nome == null) {
            return null;
        }
        try {
            // The match is exact and case-sensitive after trimming. An unknown name yields null
            // instead of an exception.
            return EstadoDosRadios.Radio.valueOf(nome.trim());
        } catch (IllegalArgumentException desconhecido) {
            return null;
        }
    }
}
