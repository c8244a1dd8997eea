/*
 * Builds coverage reports for the civil day, week or month that contains an anchor instant in a
 * given time zone. The period is split into buckets, hourly for a day and daily for a week or
 * month, and either sessions or periodic samples are tallied into those mutable buckets. The
 * session entry points count passages and durations. The sample entry points sort the samples,
 * record per-bucket peaks and add count-weighted time between consecutive samples that are no
 * farther apart than a budget. Each entry point ends by turning its buckets into an immutable
 * Resultado that holds one Ponto per bucket plus totals, from which quartile summaries can be
 * drawn.
 */
package br.com.drateza.eco.dominio;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Relatorio historico de cobertura agrupado por faixas do periodo civil.
 */
public final class RelatorioCobertura {
    /**
     * Default largest gap between consecutive samples, 90 seconds, that still counts as continuous
     * presence; a longer gap adds no residence time.
     */
    public static final long ORCAMENTO_INTERVALO_WIFI_MS = 90_000L;
    public static final long ORCAMENTO_INTERVALO_BLUETOOTH_MS = 90_000L;
    /**
     * One hour in milliseconds (3,600,000); both the hourly buckets and the one-hour completeness
     * test depend on it.
     */
    private static final long HORA_MS = 60L * 60L * 1000L;
    private RelatorioCobertura() {
    }

    public enum Fonte { BLUETOOTH, WIFI }

    public enum Periodo { DIA, SEMANA, MES }

    /**
     * Limites absolutos da faixa civil selecionada para a ancora.
     *
     * <p>O inicio e inclusivo e o fim exclusivo.</p>
     */
    public static long[] intervalo(Periodo p, long ancora, TimeZone zone) {
        // The sample methods use these bounds to clip residence to the whole period, not to a
        // single bucket.
        Calendar[] limites = limitesPeriodo(p, ancora, zone);
        return new long[]{limites[0].getTimeInMillis(), limites[1].getTimeInMillis()};
    }

    /**
     * Inclui uma sessao por sua entrada e preserva duracao, meio de saida e sessoes abertas.
     */
    public static Resultado bluetooth(List<Sessao> sessoes, Map<String, Tecnologia> tecnologiaPorLocal,
            Periodo periodo, long ancora, TimeZone zone) {
        // Sessions are attributed by the bucket their entry instant falls in, so a session that
        // enters before the period starts is dropped even if it overlaps the period.
        List<Balde> baldes = baldes(periodo, ancora, zone);
        if (sessoes != null) {
            for (Sessao s : sessoes) {
                if (!entradaNoRecorte(s, tecnologiaPorLocal, Fonte.BLUETOOTH, baldes)) {
                    continue;
                }
                // Never null here, because entradaNoRecorte already required a bucket for this
                // entry instant.
                Balde b = baldeDaEntrada(baldes, s.entradaEm());
                // Every accepted session counts as a passage, including open ones and ones with an
                // inferred exit; only closed sessions with a measured exit can reach the average.
                b.passagens++;
                if (s.estaFechada()) {
                    // An inferred exit gives no measured duration, so the session is only tallied
                    // here and kept out of the mean and the median.
                    if (s.confiancaSaida() == Confianca.INFERIDA) {
                        b.saidasInferidas++;
                        continue;
                    }
                    long duracao = s.duracaoMs(s.saidaEm());
                    // Zero or negative durations are left out of visitasNaMedia, so tempoMedioMs
                    // averages positive stays only.
                    if (duracao > 0L) {
                        b.visitasNaMedia++;
                        b.somaDuracaoMs += duracao;
                        b.duracoes.add(duracao);
                    }
                }
            }
        }
        // The short Resultado constructor keeps the bucket totals and reports zero sessions in
        // progress.
        return new Resultado(Fonte.BLUETOOTH, periodo, baldes, ancora);
    }

    /**
     * Contagem integral de sessoes de cobertura para o recorte selecionado.
     */
    public static Resultado sessoesCobertura(List<SessaoCobertura> sessoes, Fonte fonte,
            Periodo periodo, long ancora, TimeZone zone) {
        return sessoesCobertura(sessoes, fonte, periodo, ancora, zone, 0L);
    }

    /**
     * Contagem integral de sessoes de cobertura, com marco independente.
     *
     * <p>O inicio de contagem e inclusivo e nunca altera o recorte civil exibido.</p>
     */
    public static Resultado sessoesCobertura(List<SessaoCobertura> sessoes, Fonte fonte,
            Periodo periodo, long ancora, TimeZone zone, long inicioContagemMs) {
        if (fonte == null) throw new IllegalArgumentException("fonte obrigatoria");
        // A negative counting mark is rejected; zero adds no lower bound, because the clip below
        // already starts at the first bucket.
        if (inicioContagemMs < 0) throw new IllegalArgumentException("inicio de contagem invalido");
        List<Balde> baldes = baldes(periodo, ancora, zone);
        // Exclusive end of the period, taken from the last bucket; it falls back to the anchor
        // when there are no buckets.
        long fimAtivo = baldes.isEmpty() ? ancora : baldes.get(baldes.size() - 1).fim;
        int andamento = 0;
        List<Long> duracoes = new ArrayList<>();
        if (sessoes != null) {
            for (SessaoCobertura sessao : sessoes) {
                // Null, invalid or non-positive sessions are skipped, and so is every session when
                // there are no buckets to clip against.
                if (sessao == null || !sessao.valida || sessao.duracaoMs() <= 0 || baldes.isEmpty()) {
                    continue;
                }
                // Clips the session to the intersection of its own span, the period and the
                // counting mark; a session from 09:50 to 10:20 with a 10:00 mark counts 10:00 to
                // 10:20, which is 20 minutes.
                long inicioClipado = Math.max(
                        Math.max(sessao.entrada, baldes.get(0).inicio), inicioContagemMs);
                long fimClipado = Math.min(sessao.saida, fimAtivo);
                if (fimClipado <= inicioClipado) {
                    continue;
                }
                // The clipped length is recorded once per session, and these entries later become
                // the result's totals and median.
                long duracao = fimClipado - inicioClipado;
                duracoes.add(duracao);
                if (sessao.emAndamento) andamento++;
                // A session that crosses a bucket border is split by overlap: 10:30 to 11:20 gives
                // 30 minutes to the 10:00 bucket and 20 minutes to the 11:00 bucket, so each of
                // those buckets counts a passage, while the result total counts the session once,
                // from duracoes.
                for (Balde b : baldes) {
                    long sobreposicao = Math.min(fimClipado, b.fim) - Math.max(inicioClipado, b.inicio);
                    if (sobreposicao <= 0) continue;
                    b.passagens++;
                    b.visitasNaMedia++;
                    b.somaDuracaoMs += sobreposicao;
                    b.duracoes.add(sobreposicao);
                }
            }
        }
        // Passing the session list makes Resultado replace the bucket sums with per-session totals
        // and raise inicio to the counting mark.
        return new Resultado(fonte, periodo, baldes, ancora, duracoes, andamento, inicioContagemMs);
    }

    /**
     * Soma dispositivos presentes multiplicados pelo intervalo ate a amostra seguinte.
     */
    public static Resultado bluetoothObservado(List<AmostraBluetooth> amostras,
            Periodo periodo, long ancora, TimeZone zone) {
        return bluetoothObservado(amostras, periodo, ancora, zone,
                ORCAMENTO_INTERVALO_BLUETOOTH_MS, 0L);
    }

    /**
     * Bluetooth observado respeitando o orcamento e o marco do experimento.
     *
     * <p>Intervalos acima do orcamento nao somam residencia. Amostras anteriores ao marco sao
     * descartadas e nao geram soma, picos ou passagens.</p>
     */
    public static Resultado bluetoothObservado(List<AmostraBluetooth> amostras,
            Periodo periodo, long ancora, TimeZone zone, long orcamentoIntervaloMs,
            long inicioContagemMs) {
        orcamentoValido(orcamentoIntervaloMs);
        marcoValido(inicioContagemMs);
        List<Balde> baldes = baldes(periodo, ancora, zone);
        if (amostras != null) {
            // Samples before the counting mark are dropped before sorting, so they can neither
            // open an interval nor add peaks or passages.
            List<AmostraBluetooth> ordenadas = new ArrayList<>();
            for (AmostraBluetooth a : amostras) {
                if (a != null && a.instante >= inicioContagemMs) ordenadas.add(a);
            }
            // Ascending time order is required because residence is summed between each sample and
            // the one before it; Collections.sort is stable, so equal instants keep their input
            // order and form a zero-length interval that adds nothing.
            Collections.sort(ordenadas, new Comparator<AmostraBluetooth>() {
                @Override public int compare(AmostraBluetooth a, AmostraBluetooth b) {
                    return Long.compare(a.instante, b.instante);
                }
            });
            // Residence is clipped to the whole period, so one interval can be spread across
            // several buckets.
            long[] intervalo = intervalo(periodo, ancora, zone);
            AmostraBluetooth anterior = null;
            for (AmostraBluetooth atual : ordenadas) {
                // A sample outside the period adds no counts here but still serves as the previous
                // sample for the next interval.
                Balde b = baldeNoInstante(baldes, atual.instante);
                if (b != null) {
                    b.amostrasBluetooth++;
                    b.passagens += atual.novasPassagens;
                    b.picoDispositivosBluetooth = Math.max(
                            b.picoDispositivosBluetooth, atual.dispositivosPresentes);
                }
                if (anterior != null) {
                    // A sample at 23:59:30 of the previous day with 2 devices, followed by one at
                    // 00:00:30, is 60 s apart, within the 90 s budget; after clipping it adds
                    // 30,000 ms × 2 = 60,000 device-ms to the 00:00 bucket.
                    somarResidenciaObservada(baldes, anterior, atual,
                            intervalo[0], intervalo[1], orcamentoIntervaloMs);
                }
                anterior = atual;
            }
        }
        return new Resultado(Fonte.BLUETOOTH, periodo, baldes, ancora);
    }

    /**
     * Soma redes Wi-Fi vistas pelo tempo por amostra, sem derivar passagens de sessoes BLE.
     */
    public static Resultado wifi(List<AmostraWifi> amostras, Periodo periodo, long ancora, TimeZone zone) {
        return wifi(amostras, periodo, ancora, zone, ORCAMENTO_INTERVALO_WIFI_MS, 0L);
    }

    /**
     * Wi-Fi respeitando o mesmo orcamento e marco do Bluetooth.
     */
    public static Resultado wifi(List<AmostraWifi> amostras, Periodo periodo, long ancora,
            TimeZone zone, long orcamentoIntervaloMs, long inicioContagemMs) {
        orcamentoValido(orcamentoIntervaloMs);
        marcoValido(inicioContagemMs);
        List<Balde> baldes = baldes(periodo, ancora, zone);
        if (amostras != null) {
            // Same filtering by counting mark and the same ordering as for the Bluetooth samples.
            List<AmostraWifi> ordenadas = new ArrayList<>();
            for (AmostraWifi a : amostras) {
                if (a != null && a.instante >= inicioContagemMs) ordenadas.add(a);
            }
            Collections.sort(ordenadas, new Comparator<AmostraWifi>() {
                @Override public int compare(AmostraWifi a, AmostraWifi b) {
                    return Long.compare(a.instante, b.instante);
                }
            });
            long[] intervalo = intervalo(periodo, ancora, zone);
            AmostraWifi anterior = null;
            for (AmostraWifi atual : ordenadas) {
                Balde b = baldeNoInstante(baldes, atual.instante);
                if (b != null) {
                    b.amostrasWifi++;
                    b.picoEstacoesWifi = Math.max(b.picoEstacoesWifi, atual.estacoesVistas);
                    b.passagens += atual.novasPassagens;
                }
                if (anterior != null) {
                    // Wi-Fi intervals reuse the Bluetooth residence sum by wrapping each sample,
                    // with stations seen in the place of devices present; AmostraWifi already
                    // rejected negative counts, so the wrap cannot throw.
                    somarResidenciaObservada(baldes,
                            new AmostraBluetooth(anterior.instante, anterior.estacoesVistas, 0),
                            new AmostraBluetooth(atual.instante, atual.estacoesVistas,
                                    atual.novasPassagens),
                            intervalo[0], intervalo[1], orcamentoIntervaloMs);
                }
                anterior = atual;
            }
        }
        return new Resultado(Fonte.WIFI, periodo, baldes, ancora);
    }

    /**
     * Accepts a session only if it is non-null, not INVALIDA, has a non-null and non-inferred
     * entry confidence, and a technology map is given. For Bluetooth the session's local must map
     * to BLE, so a local absent from the map is rejected. The entry instant must also fall in one
     * of the buckets.
     */
    private static boolean entradaNoRecorte(Sessao s, Map<String, Tecnologia> tecnologiaPorLocal,
            Fonte fonte, List<Balde> baldes) {
        if (s == null || s.estado() == EstadoSessao.INVALIDA || s.confiancaEntrada() == null
                || s.confiancaEntrada() == Confianca.INFERIDA || tecnologiaPorLocal == null) {
            return false;
        }
        Tecnologia t = tecnologiaPorLocal.get(s.idLocal());
        if (fonte == Fonte.BLUETOOTH && t != Tecnologia.BLE) return false;
        return baldeDaEntrada(baldes, s.entradaEm()) != null;
    }

    /**
     * Splits the period into contiguous half-open buckets in the calendar's zone: hourly for DIA
     * and one civil day each for SEMANA and MES.
     */
    private static List<Balde> baldes(Periodo periodo, long ancora, TimeZone zone) {
        Calendar[] limites = limitesPeriodo(periodo, ancora, zone);
        Calendar inicio = limites[0];
        Calendar fim = limites[1];
        TimeZone tz = inicio.getTimeZone();
        List<Balde> baldes = new ArrayList<>();
        if (periodo == Periodo.DIA) {
            long cursor = inicio.getTimeInMillis();
            long fimMillis = fim.getTimeInMillis();
            SimpleDateFormat rotulo = new SimpleDateFormat("HH:mm Z", Locale.ROOT);
            rotulo.setTimeZone(tz);
            // Hourly steps add fixed milliseconds, so a day with a clock change yields 23 or 25
            // buckets, and the offset in the HH:mm Z label tells repeated hours apart.
            while (cursor < fimMillis) {
                // The clamp makes the last bucket end exactly at the day's end.
                long proximo = Math.min(cursor + HORA_MS, fimMillis);
                baldes.add(new Balde(tz, cursor, proximo, rotulo.format(new Date(cursor))));
                cursor = proximo;
            }
        } else {
            Calendar cursor = (Calendar) inicio.clone();
            SimpleDateFormat rotulo = new SimpleDateFormat("dd/MM", Locale.ROOT);
            rotulo.setTimeZone(tz);
            // Days are stepped on the calendar, so a day with a clock change keeps its real
            // length; the clamp keeps the last bucket from going past the period end.
            while (cursor.before(fim)) {
                long inicioBalde = cursor.getTimeInMillis();
                cursor = (Calendar) cursor.clone();
                cursor.add(Calendar.DAY_OF_MONTH, 1);
                if (cursor.after(fim)) cursor = (Calendar) fim.clone();
                baldes.add(new Balde(tz, inicioBalde, cursor.getTimeInMillis(),
                        rotulo.format(new Date(inicioBalde))));
            }
        }
        return baldes;
    }

    /**
     * Decide se a area de uma barra ja representa uma faixa resolvida pelo calendario civil.
     */
    private static boolean faixaCompleta(Ponto p, Periodo periodo, TimeZone zone, long ancora) {
        // A bucket still running at the anchor is incomplete. An hourly bucket must be exactly one
        // hour long. A daily bucket must equal one civil day in the zone, for example 23 hours on
        // the day the clocks move forward.
        if (p.fim > ancora) return false;
        if (periodo == Periodo.DIA) return p.fim - p.inicio == HORA_MS;
        Calendar calendario = Calendar.getInstance(
                zone == null ? TimeZone.getDefault() : zone, Locale.ROOT);
        calendario.setTimeInMillis(p.inicio);
        calendario.add(Calendar.DAY_OF_MONTH, 1);
        return p.fim == calendario.getTimeInMillis();
    }

    private static Calendar[] limitesPeriodo(Periodo periodo, long ancora, TimeZone zone) {
        if (periodo == null) throw new IllegalArgumentException("periodo obrigatorio");
        // The given zone is cloned so the Calendar holds its own TimeZone object; when the zone is
        // null the default zone is used.
        Calendar inicio = Calendar.getInstance((TimeZone) (zone == null
                ? TimeZone.getDefault() : zone.clone()), Locale.ROOT);
        inicio.setTimeInMillis(ancora);
        // Truncates to local midnight of the anchor's day, which is the start for DIA.
        inicio.set(Calendar.HOUR_OF_DAY, 0);
        inicio.set(Calendar.MINUTE, 0);
        inicio.set(Calendar.SECOND, 0);
        inicio.set(Calendar.MILLISECOND, 0);
        if (periodo == Periodo.SEMANA) {
            inicio.setFirstDayOfWeek(Calendar.SUNDAY);
            // Moves back to Sunday: DAY_OF_WEEK runs from 1 (Sunday) to 7, so (d + 6) % 7 gives
            // the days since Sunday; a Wednesday (4) steps back 3 days.
            inicio.add(Calendar.DAY_OF_MONTH, -((inicio.get(Calendar.DAY_OF_WEEK) + 6) % 7));
        } else if (periodo == Periodo.MES) {
            inicio.set(Calendar.DAY_OF_MONTH, 1);
        }
        // The end is the start plus one calendar unit, so it is exclusive and follows month
        // lengths and clock changes.
        Calendar fim = (Calendar) inicio.clone();
        if (periodo == Periodo.DIA) fim.add(Calendar.DAY_OF_MONTH, 1);
        else if (periodo == Periodo.SEMANA) fim.add(Calendar.DAY_OF_MONTH, 7);
        else fim.add(Calendar.MONTH, 1);
        return new Calendar[]{inicio, fim};
    }

    /**
     * Returns the part of the bucket [inicio, fim) that has elapsed by instante, capped at the
     * bucket length; with inicio 0 and fim 3,600,000, an instante of 1,800,000 gives 1,800,000 and
     * any instant past fim gives 3,600,000.
     */
    public static long tempoDecorridoAte(long inicio, long fim, long instante) {
        if (inicio < 0 || fim <= inicio) throw new IllegalArgumentException("balde invalido");
        if (instante <= inicio) return 0L;
        return Math.min(fim, instante) - inicio;
    }

    /**
     * Converte o tempo decorrido no fim absoluto usado para desenhar a barra parcial.
     */
    public static long fimDecorrido(long inicio, long fim, long instante) {
        long elapsed = tempoDecorridoAte(inicio, fim, instante);
        // -1 signals that nothing has elapsed, so no partial bar is drawn; otherwise the result
        // lies in (inicio, fim].
        return elapsed == 0L ? -1L : inicio + elapsed;
    }

    private static Balde baldeDaEntrada(List<Balde> baldes, long entrada) {
        return baldeNoInstante(baldes, entrada);
    }

    private static void somarResidenciaObservada(List<Balde> baldes, AmostraBluetooth anterior,
            AmostraBluetooth atual, long inicioMs, long fimMs, long orcamentoIntervaloMs) {
        // Only gaps in (0, budget] count, so with the default 90 s budget a 2-minute gap adds
        // nothing; a previous sample with no devices also adds nothing.
        long intervalo = atual.instante - anterior.instante;
        if (intervalo <= 0 || intervalo > orcamentoIntervaloMs) return;
        if (anterior.dispositivosPresentes == 0) return;
        // The earlier sample's count is applied over [anterior, atual), clipped to the period and
        // spread across buckets by overlap.
        long inicioClipado = Math.max(anterior.instante, inicioMs);
        long fimClipado = Math.min(atual.instante, fimMs);
        if (fimClipado <= inicioClipado) return;
        for (Balde b : baldes) {
            long sobreposicao = Math.min(fimClipado, b.fim) - Math.max(inicioClipado, b.inicio);
            if (sobreposicao <= 0) continue;
            // Weighted by devices, so 3 devices over 10,000 ms of overlap add 30,000 device-ms.
            b.somaDispositivoMs += sobreposicao * anterior.dispositivosPresentes;
        }
    }

    private static void orcamentoValido(long orcamentoIntervaloMs) {
        if (orcamentoIntervaloMs <= 0) {
            throw new IllegalArgumentException("orcamento de intervalo deve ser positivo");
        }
    }

    private static void marcoValido(long inicioContagemMs) {
        if (inicioContagemMs < 0) {
            throw new IllegalArgumentException("inicio de contagem invalido");
        }
    }

    /**
     * Linear search over half-open buckets: an instant equal to a bucket's end belongs to the next
     * bucket, and an instant outside the period gives null.
     */
    private static Balde baldeNoInstante(List<Balde> baldes, long instante) {
        for (Balde b : baldes) {
            if (instante >= b.inicio && instante < b.fim) return b;
        }
        return null;
    }

    /**
     * One Wi-Fi sample, holding the stations seen at an instant and the passages first detected
     * there; negative counts are rejected, but the instant is not checked.
     */
    public static final class AmostraWifi {
        public final long instante;
        public final int estacoesVistas;
        public final int novasPassagens;
        /**
         * A sample without a passage count records no new passages.
         */
        public AmostraWifi(long instante, int estacoesVistas) {
            this(instante, estacoesVistas, 0);
        }
        public AmostraWifi(long instante, int estacoesVistas, int novasPassagens) {
            if (estacoesVistas < 0 || novasPassagens < 0) {
                throw new IllegalArgumentException("contagens Wi-Fi nao podem ser negativas");
            }
            this.instante = instante;
            this.estacoesVistas = estacoesVistas;
            this.novasPassagens = novasPassagens;
        }
    }

    /**
     * One Bluetooth sample, holding the devices present at an instant and the passages first
     * detected there; negative counts are rejected.
     */
    public static final class AmostraBluetooth {
        public final long instante;
        public final int dispositivosPresentes;
        public final int novasPassagens;
        public AmostraBluetooth(long instante, int dispositivosPresentes, int novasPassagens) {
            if (dispositivosPresentes < 0 || novasPassagens < 0) {
                throw new IllegalArgumentException(
                        "contagens Bluetooth nao podem ser negativas");
            }
            this.instante = instante;
            this.dispositivosPresentes = dispositivosPresentes;
            this.novasPassagens = novasPassagens;
        }
    }

    /**
     * Immutable summary of one run: one Ponto per bucket, totals over all buckets, the covered
     * span and the median of the recorded durations.
     */
    public static final class Resultado {
        public final Fonte fonte;
        public final Periodo periodo;
        public final List<Ponto> pontos;
        public final int totalPassagens;
        public final int visitasNaMedia;
        public final int sessoesEmAndamento;
        public final int saidasInferidas;
        public final long tempoMedioMs;
        /**
         * Private; it is exposed only through distribuicaoResidencia and the median.
         */
        private final List<Long> duracoes;
        public final double medianaMs;
        public final int picoEstacoesWifi;
        public final int amostrasWifi;
        public final int amostrasBluetooth;
        public final int picoDispositivosBluetooth;
        public final long permanenciaMediaEstimadaMs;
        public final long inicio;
        public final long ancora;
        public final long fim;

        private Resultado(Fonte fonte, Periodo periodo, List<Balde> baldes, long ancora) {
            this(fonte, periodo, baldes, ancora, null, 0, 0L);
        }
        private Resultado(Fonte fonte, Periodo periodo, List<Balde> baldes, long ancora,
                List<Long> duracoesSessao, int abertas, long inicioContagemMs) {
            this.fonte = fonte; this.periodo = periodo; this.ancora = ancora;
            List<Ponto> outros = new ArrayList<>();
            List<Long> duracoesResultado = new ArrayList<>();
            int passagens = 0, visitas = 0, inferidas = 0, picoWifi = 0;
            int amostrasWifi = 0, amostrasBluetooth = 0, picoBluetooth = 0;
            long soma = 0L;
            long somaDispositivo = 0L;
            // Counters are summed across buckets, while the Wi-Fi and Bluetooth peaks take the
            // maximum.
            for (Balde b : baldes) {
                outros.add(new Ponto(b));
                passagens += b.passagens; visitas += b.visitasNaMedia;
                inferidas += b.saidasInferidas; soma += b.somaDuracaoMs;
                picoWifi = Math.max(picoWifi, b.picoEstacoesWifi);
                amostrasWifi += b.amostrasWifi;
                amostrasBluetooth += b.amostrasBluetooth;
                picoBluetooth = Math.max(picoBluetooth, b.picoDispositivosBluetooth);
                somaDispositivo += b.somaDispositivoMs;
                duracoesResultado.addAll(b.duracoes);
            }
            pontos = Collections.unmodifiableList(outros);
            long fimCobertura = baldes.isEmpty() ? ancora : baldes.get(baldes.size() - 1).fim;
            this.fim = fimCobertura;
            long inicioCobertura = baldes.isEmpty() ? ancora : baldes.get(0).inicio;
            // For session counts, the reported start is raised to the counting mark but never past
            // the end, so a mark after the period yields inicio equal to fim.
            if (duracoesSessao != null) {
                inicioCobertura = Math.min(fimCobertura,
                        Math.max(inicioContagemMs, inicioCobertura));
            }
            this.inicio = inicioCobertura;
            // Session counting replaces the bucket sums, which count a border-crossing session
            // once in each bucket, with one entry per clipped session.
            if (duracoesSessao != null) {
                duracoesResultado = new ArrayList<>(duracoesSessao);
                passagens = duracoesSessao.size(); soma = 0L;
                for (Long duracao : duracoesSessao) soma += duracao;
                visitas = passagens;
            }
            totalPassagens = passagens; visitasNaMedia = visitas;
            sessoesEmAndamento = abertas; saidasInferidas = inferidas;
            // Integer division truncates: three stays totalling 100,000 ms give 33,333 ms.
            tempoMedioMs = visitasNaMedia == 0 ? 0L : soma / visitasNaMedia;
            duracoes = Collections.unmodifiableList(duracoesResultado);
            medianaMs = EstatisticaResidencia.percentil(duracoes, 0.5);
            picoEstacoesWifi = picoWifi;
            this.amostrasWifi = amostrasWifi;
            this.amostrasBluetooth = amostrasBluetooth;
            this.picoDispositivosBluetooth = picoBluetooth;
            // Estimated stay is device-milliseconds divided by passages, so 600,000 device-ms over
            // 4 passages gives 150,000 ms; session results carry no device time, so their estimate
            // is 0.
            permanenciaMediaEstimadaMs = totalPassagens == 0 ? 0L : somaDispositivo / totalPassagens;
        }
        public boolean temTempoMedio() { return visitasNaMedia > 0; }
        public boolean temPermanenciaMediaEstimada() {
            return totalPassagens > 0 && permanenciaMediaEstimadaMs > 0L;
        }

        /**
         * Estatistica de uma metrica por barra civil resolvida em relacao a ancora.
         *
         * <p>Wi-Fi usa {@code picoEstacoesWifi}; Bluetooth usa as passagens de cada faixa.
         * So entram faixas completas que tenham amostras da fonte.</p>
         */
        public DistribuicaoFaixas distribuicao(TimeZone zone) {
            List<Long> valores = new ArrayList<>();
            for (Ponto ponto : pontos) {
                // Only finished buckets of full civil length contribute, and only those holding
                // samples of this result's source. Results built from sessions have no sample
                // counts, so their distribution has no values, while faixasTotais still counts
                // every bucket.
                if (!faixaCompleta(ponto, periodo, zone, ancora)) continue;
                if (fonte == Fonte.WIFI && ponto.amostrasWifi > 0) {
                    valores.add((long) ponto.picoEstacoesWifi);
                } else if (fonte == Fonte.BLUETOOTH && ponto.amostrasBluetooth > 0) {
                    valores.add((long) ponto.passagens);
                }
            }
            return new DistribuicaoFaixas(valores, pontos.size());
        }

        /**
         * Distribuicao das duracoes de residencia do resultado.
         */
        public DistribuicaoFaixas distribuicaoResidencia() {
            return new DistribuicaoFaixas(duracoes, duracoes.size());
        }
    }

    /**
     * Read-only snapshot of one bucket, with its average, median and estimated stay computed from
     * that bucket alone.
     */
    public static final class Ponto {
        public final long inicio;
        public final long fim;
        public final long inicioDaSemana;
        public final int indiceDoDiaNaSemana;
        public final String rotulo;
        public final int passagens;
        public final int visitasNaMedia;
        public final int saidasInferidas;
        public final long tempoMedioMs;
        public final double medianaMs;
        public final int picoEstacoesWifi;
        public final int amostrasWifi;
        public final int amostrasBluetooth;
        public final int picoDispositivosBluetooth;
        public final long permanenciaMediaEstimadaMs;
        private Ponto(Balde b) {
            inicio = b.inicio; fim = b.fim; passagens = b.passagens; rotulo = b.rotulo;
            inicioDaSemana = b.inicioDaSemana; indiceDoDiaNaSemana = b.indiceDoDiaNaSemana;
            visitasNaMedia = b.visitasNaMedia; saidasInferidas = b.saidasInferidas;
            // Truncating average over this bucket's positive stays, or 0 when there are none.
            tempoMedioMs = b.visitasNaMedia == 0 ? 0L : b.somaDuracaoMs / b.visitasNaMedia;
            medianaMs = EstatisticaResidencia.percentil(b.duracoes, 0.5);
            picoEstacoesWifi = b.picoEstacoesWifi;
            amostrasWifi = b.amostrasWifi;
            amostrasBluetooth = b.amostrasBluetooth;
            picoDispositivosBluetooth = b.picoDispositivosBluetooth;
            // Device-time per passage in this bucket; a bucket with device time but no passages
            // reports 0.
            permanenciaMediaEstimadaMs = b.passagens != 0 ?
                    b.somaDispositivoMs / b.passagens : 0L;
        }
        public boolean temTempoMedio() { return visitasNaMedia > 0; }
        public boolean temPermanenciaMediaEstimada() {
            return passagens > 0 && permanenciaMediaEstimadaMs > 0L;
        }
    }

    /** Estatistica interquartil e media de uma metrica por recorte. */
    public static final class DistribuicaoFaixas {
        public final int faixasUsadas;
        public final int faixasTotais;
        public final long minimo;
        public final double primeiroQuartil;
        public final double mediana;
        public final double terceiroQuartil;
        public final long maximo;
        public final double media;

        /**
         * Quartiles, extremes and mean come from EstatisticaResidencia over the given values;
         * faixasUsadas is the number of values and faixasTotais the number of buckets they were
         * drawn from.
         */
        private DistribuicaoFaixas(List<Long> valores, int faixasTotais) {
            faixasUsadas = valores.size();
            this.faixasTotais = faixasTotais;
            minimo = EstatisticaResidencia.minimo(valores);
            primeiroQuartil = EstatisticaResidencia.percentil(valores, 0.25);
            mediana = EstatisticaResidencia.percentil(valores, 0.5);
            terceiroQuartil = EstatisticaResidencia.percentil(valores, 0.75);
            maximo = EstatisticaResidencia.maximo(valores);
            media = EstatisticaResidencia.media(valores);
        }

        public boolean temDados() { return faixasUsadas > 0; }
    }

    /**
     * Mutable accumulator for one half-open bucket [inicio, fim), filled by the report methods and
     * then copied into a Ponto.
     */
    private static final class Balde {
        final long inicio; final long fim; final String rotulo;
        final long inicioDaSemana; final int indiceDoDiaNaSemana;
        int passagens; int saidasInferidas; int visitasNaMedia; long somaDuracaoMs;
        int picoEstacoesWifi; int amostrasWifi; int amostrasBluetooth;
        int picoDispositivosBluetooth; long somaDispositivoMs;
        final List<Long> duracoes = new ArrayList<>();
        Balde(TimeZone tz, long inicio, long fim, String rotulo) {
            this.inicio = inicio; this.fim = fim; this.rotulo = rotulo;
            Calendar c = Calendar.getInstance(tz, Locale.ROOT);
            c.setTimeInMillis(inicio);
            // Days since Sunday for the bucket start, by the same (d + 6) % 7 rule as the weekly
            // period; stepping back that many days and truncating to midnight gives the start of
            // the bucket's week.
            indiceDoDiaNaSemana = (c.get(Calendar.DAY_OF_WEEK) + 6) % 7;
            c.add(Calendar.DAY_OF_MONTH, -indiceDoDiaNaSemana);
            c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
            inicioDaSemana = c.getTimeInMillis();
        }
    }
}
