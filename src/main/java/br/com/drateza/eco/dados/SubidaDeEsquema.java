/*
 * Builds the ordered SQL statements that bring a database up to a target schema version.
 * ordensPara walks every statement from EsquemaBanco.todasAsOrdens and rewrites each through
 * idempotente, so re-running a statement does no harm. When the upgrade crosses version 3, it
 * inserts a data-repair UPDATE just before the unique open-window index so that index can be
 * built. descreverFalha formats a short message for a statement that failed when applied. The
 * class keeps no state beyond a shared empty array.
 */
package br.com.drateza.eco.dados;

import java.util.ArrayList;
import java.util.List;

/**
 * Monta as ordens SQL que levam um banco de uma versao antiga do esquema ate a versao alvo,
 * reescrevendo cada ordem de {@link EsquemaBanco} na forma idempotente ({@code IF NOT EXISTS}).
 */
public final class SubidaDeEsquema {

	/**
	 * Shared empty result returned whenever there is nothing to upgrade, so each such call gets
	 * the same zero-length array.
	 */
	private static final String[] NADA = new String[0];

	private SubidaDeEsquema() {
	}

	/**
	 * Ordens necessarias para subir o banco da versao atual ate a versao alvo.
	 * Devolve nenhuma ordem quando a versao alvo nao e maior que a atual.
	 *
	 * @param versaoAtual versao em que o banco esta
	 * @param versaoAlvo  versao que se quer alcancar
	 * @return ordens SQL idempotentes, na ordem em que devem ser aplicadas
	 */
	public static String[] ordensPara(int versaoAtual, int versaoAlvo) {

		// An equal or lower target means no work: 3 to 3 and 4 to 2 both return the empty array.
		if (versaoAlvo <= versaoAtual) {
			return NADA;
		}

		List<String> ordens = new ArrayList<String>();

		// True only when the upgrade starts below 3 and ends at 3 or above: 2 to 4 gives true, 3
		// to 4 gives false.
		boolean migraJanela = versaoAtual < 3 && versaoAlvo >= 3;
		// The index text is passed through idempotente so it can be compared by exact string
		// equality with each rewritten statement below. If EsquemaBanco's text differs from it in
		// any character, the repair UPDATE is not inserted.
		String indiceJanela = idempotente("CREATE UNIQUE INDEX idx_janela_radio_aberta ON janela_radio(radio) WHERE fim_em IS NULL");

		String[] todas = EsquemaBanco.todasAsOrdens();
		for (String ordem : todas) {

			String ordemIdempotente = idempotente(ordem);
			// Two open rows (fim_em null) for one radio would stop the partial unique index from
			// being built, so the repair must come first. The successor is the earliest later
			// start, with ties on the same start broken by higher id. For two open rows of one
			// radio with equal start, id 1 and id 2, id 1 gets fim_em equal to that start and id 2
			// stays open.
			if (migraJanela && ordemIdempotente.equals(indiceJanela)) {

				// Antes do indice unico de janela aberta por radio, fecha cada janela aberta que ja
				// tem uma janela seguinte do mesmo radio, usando o inicio da seguinte como fim.
				ordens.add("UPDATE janela_radio SET fim_em = ("
						+ "SELECT MIN(seguinte.inicio_em) FROM janela_radio seguinte "
						+ "  WHERE seguinte.radio = janela_radio.radio "
						+ "    AND (seguinte.inicio_em > janela_radio.inicio_em "
						+ "         OR (seguinte.inicio_em = janela_radio.inicio_em "
						+ "             AND seguinte.id > janela_radio.id))) "
						+ "WHERE fim_em IS NULL "
						+ "  AND EXISTS (SELECT 1 FROM janela_radio seguinte "
						+ "  WHERE seguinte.radio = janela_radio.radio "
						+ "    AND (seguinte.inicio_em > janela_radio.inicio_em "
						+ "         OR (seguinte.inicio_em = janela_radio.inicio_em "
						+ "             AND seguinte.id > janela_radio.id)))");
			}
			// Every statement, the index included, is added after any repair, so the repair always
			// precedes the index.
			ordens.add(ordemIdempotente);
		}

		// The array keeps the order in which statements were added.
		return ordens.toArray(new String[ordens.size()]);
	}

	
	/**
	 * Trims the statement and inserts IF NOT EXISTS after the CREATE keyword for tables, unique
	 * indexes, plain indexes, views and triggers. Any other statement, such as an UPDATE, comes
	 * back trimmed but otherwise unchanged. Matching is by exact uppercase prefix with single
	 * spaces, e.g. "CREATE INDEX idx ON t(c)" becomes "CREATE INDEX IF NOT EXISTS idx ON t(c)".
	 */
	static String idempotente(String sql) {

		String limpo = sql.trim();
		
		if (limpo.startsWith("CREATE TABLE ")) {
			return "CREATE TABLE IF NOT EXISTS " + limpo.substring("CREATE TABLE ".length());
		}
		
		if (limpo.startsWith("CREATE UNIQUE INDEX ")) {
			// Only this branch returns statements that already contain IF NOT EXISTS unchanged.
			if (limpo.contains("IF NOT EXISTS")) {
				return limpo;
			}
			return "CREATE UNIQUE INDEX IF NOT EXISTS " + limpo.substring("CREATE UNIQUE INDEX ".length());
		}
		
		if (limpo.startsWith("CREATE INDEX ")) {
			return "CREATE INDEX IF NOT EXISTS " + limpo.substring("CREATE INDEX ".length());
		}
		
		if (limpo.startsWith("CREATE VIEW ")) {
			return "CREATE VIEW IF NOT EXISTS " + limpo.substring("CREATE VIEW ".length());
		}
		
		if (limpo.startsWith("CREATE TRIGGER ")) {
			return "CREATE TRIGGER IF NOT EXISTS " + limpo.substring("CREATE TRIGGER ".length());
		}
		
		return limpo;
	}

	
	/**
	 * Texto curto que descreve a falha de uma ordem: inicio da ordem (ate 60 caracteres) e a
	 * mensagem da excecao, ou o nome da classe dela quando nao ha mensagem.
	 *
	 * @param sql   ordem rejeitada
	 * @param causa excecao lancada ao aplicar a ordem
	 * @return descricao da falha
	 */
	public static String descreverFalha(String sql, RuntimeException causa) {
		
		// Statements longer than 60 characters are cut to their first 60 plus "...", so a
		// 100-character statement shows 63 characters before " -> ". Neither argument may be null.
		String trecho = sql.length() > 60 ? sql.substring(0, 60) + "..." : sql;
		// A null exception message is replaced by the exception's simple class name, e.g.
		// "IllegalStateException".
		return trecho + " -> " + (causa.getMessage() == null ? causa.getClass().getSimpleName() : causa.getMessage());
	}
}
