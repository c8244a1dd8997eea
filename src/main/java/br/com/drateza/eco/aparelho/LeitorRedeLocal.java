/*
 * Produces one sample of devices heard on the local segment. It reads the device's own addresses,
 * listens for announcements during a fixed window, and returns the announcing sources that are not
 * its own. Own addresses are read first because they filter the received list. A failure in either
 * stage returns an empty, non-listening Resultado instead of throwing. Each varrer call overwrites
 * the shared last-state text and the listening flag; both are volatile so other threads see the
 * latest sample.
 */
package br.com.drateza.eco.aparelho;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class LeitorRedeLocal {
	public static final long JANELA_PADRAO_MS = 5_000L;
	static final String ESTADO_INICIAL = "Escuta local da rede ainda nao comecou";
	static final String ESTADO_SEM_ENDERECO_PROPRIO = "Wi-Fi indisponivel: o Android nao revelou o endereco do proprio aparelho";

	private final EscutaDeAnuncios escuta;
	private final EnderecosProprios proprios;
	private final long janelaMs;
	/**
	 * These start as false and ESTADO_INICIAL, and every varrer call overwrites both, whether it
	 * succeeds or fails.
	 */
	private volatile boolean escutaOk;
	private volatile String ultimoEstado = ESTADO_INICIAL;

	public LeitorRedeLocal(EscutaDeAnuncios escuta) { this(escuta, new DaPlataforma(), JANELA_PADRAO_MS); }

	/**
	 * Rejects null collaborators and a zero or negative window here, so varrer never has to check
	 * them.
	 */
	public LeitorRedeLocal(EscutaDeAnuncios escuta, EnderecosProprios proprios, long janelaMs) {
		if (escuta == null) throw new IllegalArgumentException("a escuta de anuncios e obrigatoria");
		if (proprios == null) throw new IllegalArgumentException("a leitura dos enderecos proprios e obrigatoria");
		if (janelaMs <= 0) throw new IllegalArgumentException("a janela de escuta deve ser positiva");
		this.escuta = escuta;
		this.proprios = proprios;
		this.janelaMs = janelaMs;
	}

	public Resultado varrer() {
		Set<String> meus;
		try {
			meus = proprios.ler();
		} catch (IOException e) {
			return indisponivel(ESTADO_SEM_ENDERECO_PROPRIO);
		} catch (RuntimeException e) {
			return indisponivel(estadoDoMotivo(EscutaDeAnuncios.Motivo.ESCUTA_FALHOU_INESPERADA));
		}
		// A null set is treated like an unreadable one, before any listening time is spent.
		if (meus == null) return indisponivel(ESTADO_SEM_ENDERECO_PROPRIO);
		List<String> recebidos;
		try {
			// This blocks for about janelaMs. A typed Indisponivel keeps its own reason, other I/O
			// errors map to the network-failure message, and unchecked errors map to the
			// unexpected one.
			recebidos = escuta.anunciar(janelaMs);
		} catch (EscutaDeAnuncios.Indisponivel e) {
			return indisponivel(estadoDoMotivo(e.motivo()));
		} catch (IOException e) {
			return indisponivel(estadoDoMotivo(EscutaDeAnuncios.Motivo.FALHA_DE_REDE));
		} catch (RuntimeException e) {
			return indisponivel(estadoDoMotivo(EscutaDeAnuncios.Motivo.ESCUTA_FALHOU_INESPERADA));
		}
		Set<String> aparelhos = new LinkedHashSet<String>();
		if (recebidos != null) {
			for (String origem : recebidos) {
				// Entries are trimmed before the own-address check and the insert, and the
				// LinkedHashSet keeps first-arrival order while dropping repeats. For example,
				// received [" a", "a", "b", ""] with own {"b"} gives ["a"] and "1 aparelho(s)".
				if (origem != null && !origem.trim().isEmpty() && !meus.contains(origem.trim())) aparelhos.add(origem.trim());
			}
		}
		List<String> lista = new ArrayList<String>(aparelhos);
		String estado = lista.isEmpty()
				? "Escuta local ativa; nenhum aparelho se anunciou na ultima amostra"
				: "Escuta local ativa; " + lista.size() + " aparelho(s) na ultima amostra";
		ultimoEstado = estado;
		escutaOk = true;
		return new Resultado(true, lista, estado);
	}

	public boolean escutaAtiva() { return escutaOk; }
	/**
	 * True after the first varrer call of any outcome, because every state it writes differs from
	 * ESTADO_INICIAL.
	 */
	public boolean algumaJanelaExecutada() { return !ESTADO_INICIAL.equals(ultimoEstado); }
	public String estadoParaExibir() { return ultimoEstado; }

	private Resultado indisponivel(String estado) {
		ultimoEstado = estado;
		escutaOk = false;
		return new Resultado(false, new ArrayList<String>(), estado);
	}

	/**
	 * Any other reason, including FALHA_DE_REDE and null, gets the generic listening-failure
	 * message.
	 */
	static String estadoDoMotivo(EscutaDeAnuncios.Motivo motivo) {
		if (motivo == EscutaDeAnuncios.Motivo.RADIO_DESLIGADO) return "Wi-Fi indisponivel: o radio esta desligado";
		if (motivo == EscutaDeAnuncios.Motivo.SEM_CONEXAO_WIFI) return "Wi-Fi indisponivel: a conexao ativa nao e Wi-Fi";
		if (motivo == EscutaDeAnuncios.Motivo.RECUSADA_PELO_SISTEMA) return "Wi-Fi indisponivel: o Android recusou a escuta do segmento local";
		if (motivo == EscutaDeAnuncios.Motivo.ESCUTA_FALHOU_INESPERADA) return "Wi-Fi indisponivel: a escuta do segmento local falhou de forma inesperada";
		return "Wi-Fi indisponivel: a escuta do segmento local falhou";
	}

	public interface EnderecosProprios {
		Set<String> ler() throws IOException;
	}

	/**
	 * Collects the getHostAddress text of each address on interfaces that are up and not loopback.
	 * varrer filters by exact string match, so this text form must match the announced one.
	 */
	public static final class DaPlataforma implements EnderecosProprios {
		@Override
		public Set<String> ler() throws IOException {
			Set<String> enderecos = new LinkedHashSet<String>();
			for (NetworkInterface interfaceRede : Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
				if (interfaceRede == null || !interfaceRede.isUp() || interfaceRede.isLoopback()) continue;
				for (InetAddress address : Collections.list(interfaceRede.getInetAddresses())) {
					if (address != null && !address.isLoopbackAddress()) enderecos.add(address.getHostAddress());
				}
			}
			return enderecos;
		}
	}

	/**
	 * Holds one sample. On failure escutou is false and aparelhos is a fresh empty list. The list
	 * from varrer is stored without copying.
	 */
	public static final class Resultado {
		private final boolean escutou;
		private final List<String> aparelhos;
		private final String estado;

		private Resultado(boolean escutou, List<String> aparelhos, String estado) {
			this.escutou = escutou;
			this.aparelhos = aparelhos;
			this.estado = estado;
		}

		public boolean escutou() { return escutou; }
		public List<String> aparelhos() { return aparelhos; }
		public String estado() { return estado; }
	}
}
