/*
 * Filters a stream of Leitura objects in two stages inside oferecer. First it drops a reading
 * whose (tag, zone, reader) key was accepted shortly before. Then it holds accepted readings in a
 * sorted buffer and releases the earliest only once the buffer exceeds its size. ultimoAceito
 * carries the first stage's state between calls and buffer the second's; escoarTudo empties the
 * buffer at the end. Counters feed taxaDeDuplicacao, and nothing here is synchronized.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Descarta leituras DUPLICADAS (mesma tag vista pela mesma zona e pelo mesmo
 * leitor dentro da janela) e MITIGA latencia reordenando as que restam por
 * instante de captura.
 *
 *  1) Duplicata: mesma chave (tag, zona, leitor) dentro da janela -> descarta a
 *     segunda.
 *  2) Reordenacao: o buffer entrega as leituras em ordem de instante de captura.
 *
 * Testavel em JVM pura (sem Android).
 */
public final class DeduplicadorLeituras {

    /**
     * Teto do mapa de ultima-vez. Ao lotar, apaga a entrada MAIS VELHA pela
     * ordem de insercao, sem olhar a idade.
     */
    private static final int CAPACIDADE = 512;

    /**
     * Insertion-ordered: updating an existing key does not move it. The 513th distinct key
     * therefore evicts the key inserted first, even if it was seen a moment ago, and an evicted
     * key is no longer treated as a duplicate.
     */
    private final Map<String, Long> ultimoAceito = new LinkedHashMap<String, Long>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > CAPACIDADE;
        }
    };

    /** Buffer de mitigacao de latencia, ordenado por instante ao sair. */
    private final List<Leitura> buffer = new ArrayList<Leitura>();

    private final long janelaDuplicataMs;
    /** Tamanho da janela de mitigacao: entrega atrasada para ficar em ordem. */
    private final int tamanhoBuffer;

    private long contadorDuplicatas;
    private long contadorAceitas;

    /**
     * @param janelaDuplicataMs mesma chave (tag,zona,leitor) dentro dessa janela = duplicata
     * @param tamanhoBuffer     quantas leituras guardar para reordenar por instante
     */
    public DeduplicadorLeituras(long janelaDuplicataMs, int tamanhoBuffer) {
        // A window of 0 is allowed and disables dropping, since no difference can be both at least
        // 0 and below 0.
        if (janelaDuplicataMs < 0) throw new IllegalArgumentException("janela de duplicata negativa");
        if (tamanhoBuffer < 1) throw new IllegalArgumentException("buffer precisa ter ao menos 1 leitura");
        this.janelaDuplicataMs = janelaDuplicataMs;
        this.tamanhoBuffer = tamanhoBuffer;
    }

    public DeduplicadorLeituras() {
        this(400L, 64);
    }

    /**
     * Oferece uma leitura. Descarta se for duplicata recente de (tag,zona,leitor);
     * senao, coloca no buffer e devolve as leituras que SAIRAM da janela de
     * mitigacao (ordenadas por instante). Leitura duplicada retorna lista vazia.
     */
    public List<Leitura> oferecer(Leitura leitura) {
        String chaveZona = leitura.codigoTag() + "@" + leitura.codigoZona() + "#" + leitura.codigoLeitor();
        Long ultimo = ultimoAceito.get(chaveZona);
        // The window is measured from the last accepted reading, because dropped ones do not
        // update ultimoAceito. With 400 ms: after an acceptance at 1000, a reading at 1399 is
        // dropped and one at 1400 is accepted. A reading at 900 is kept and resets the mark to
        // 900.
        if (ultimo != null && (leitura.instanteCaptura() - ultimo) < janelaDuplicataMs
                && leitura.instanteCaptura() >= ultimo) {
            /*
             * So conta duplicata de fato: a mesma chave dentro da janela.
             * Leitura com instante anterior ao ultimo aceito (fora de ordem)
             * nao e descartada.
             */
            contadorDuplicatas++;
            return Collections.emptyList();
        }
        // An out-of-order reading overwrites the mark with its earlier instant, which moves the
        // window back.
        ultimoAceito.put(chaveZona, leitura.instanteCaptura());
        contadorAceitas++;

        buffer.add(leitura);
        List<Leitura> saida = new ArrayList<Leitura>();
        // Reordena por instante de captura.
        Collections.sort(buffer, new Comparator<Leitura>() {
            @Override public int compare(Leitura a, Leitura b) {
                return Long.compare(a.instanteCaptura(), b.instanteCaptura());
            }
        });
        // Entrega do buffer o que ultrapassou a janela de mitigacao.
        while (buffer.size() > tamanhoBuffer) {
            saida.add(buffer.remove(0));
        }
        return saida;
    }

    /** Libera tudo que ainda estava no buffer, ordenado por instante. */
    public List<Leitura> escoarTudo() {
        List<Leitura> restante = new ArrayList<Leitura>(buffer);
        Collections.sort(restante, new Comparator<Leitura>() {
            @Override public int compare(Leitura a, Leitura b) {
                return Long.compare(a.instanteCaptura(), b.instanteCaptura());
            }
        });
        buffer.clear();
        return restante;
    }

    public int noBuffer() { return buffer.size(); }
    public long contadorDuplicatas() { return contadorDuplicatas; }
    public long contadorAceitas() { return contadorAceitas; }

    /** Fracao de leituras descartadas como duplicata. 0 sem dados. */
    public double taxaDeDuplicacao() {
        long total = contadorAceitas + contadorDuplicatas;
        // Example: 9 accepted and 3 duplicates give 3/12 = 0.25.
        return total <= 0 ? 0.0 : (double) contadorDuplicatas / total;
    }

    @Override public String toString() {
        return "DeduplicadorLeituras{janela=" + janelaDuplicataMs + "ms buffer="
            + buffer.size() + "/" + tamanhoBuffer + " aceitas=" + contadorAceitas
            + " duplicatas=" + contadorDuplicatas + "}";
    }
}
