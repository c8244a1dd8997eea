/*
 * Keeps an SQLite store for three things, each tagged by a source name: closed coverage sessions,
 * presences that are still open, and counting markers. Writers use one transaction per call, so a
 * failed insert rolls back the whole batch. Sync deletes the open presence each closed session
 * ends and then rewrites the ones still open. Range reads return stored sessions that overlap a
 * window. Counting start is the newest marker of a source: zerar appends a marker and restaurar
 * removes the newest one, under the instance lock.
 */
package br.com.drateza.eco.aparelho;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.drateza.eco.dominio.ObservadorBluetooth;
import br.com.drateza.eco.dominio.RelatorioCobertura;
import br.com.drateza.eco.dominio.SessaoCobertura;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A gravação das sessões de cobertura de cada fonte, das presenças ainda abertas e dos marcos de contagem.
 *
 * <p>A gravação é idempotente: cada sessão traz um identificador que tem índice único, e a repetição de uma
 * sessão já gravada é ignorada com {@code INSERT OR IGNORE}.
 */
final class BancoSessoesCobertura extends SQLiteOpenHelper
{
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which must gain a step for the new
     * version or it throws.
     */
    static final int VERSAO = 5;

    BancoSessoesCobertura(Context contexto)
    {
        this(contexto, "eco_cobertura.db");
    }

    BancoSessoesCobertura(Context contexto, String nome)
    {
        super(contexto, nome, null, VERSAO);
    }

    @Override
    public void onCreate(SQLiteDatabase banco)
    {
        // In SQLite a UNIQUE column accepts many NULLs, so sessions without id_sessao are never
        // deduplicated by INSERT OR IGNORE.
        banco.execSQL("CREATE TABLE sessao_cobertura ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "fonte TEXT NOT NULL,"
            + "entrada INTEGER NOT NULL, "
            + "saida INTEGER NOT NULL,"
            + "valida INTEGER NOT NULL CHECK (valida IN (0,1)), "
            + "id_sessao TEXT UNIQUE,"
            + "CHECK (saida >= entrada))");
        // Matches the filter in consultar, which selects by fonte and saida > ?.
        banco.execSQL("CREATE INDEX idx_cobertura_fonte_saida ON sessao_cobertura(fonte, saida)");
        // A fresh install gets all tables in their version 5 shape directly, so onUpgrade does not
        // run for it.
        criarMarcos(banco);
        criarPresencasAbertas(banco);
    }

    @Override
    public void onUpgrade(SQLiteDatabase banco, int anterior, int novo)
    {
        // atual holds the version already reached; each step runs only when the database is below
        // it and the target is at or above it, so upgrades chain, e.g. 2 -> 5 runs steps 3, 4 and
        // 5.
        int atual = anterior;
        if (atual < 2 && novo >= 2) {
            // criarMarcos already adds the fonte column, which is why step 5 checks for it before
            // altering.
            criarMarcos(banco);
            atual = 2;
        }
        if (atual < 3 && novo >= 3) {
            // Existing rows get NULL id_sessao, which the unique index accepts in any number.
            banco.execSQL("ALTER TABLE sessao_cobertura ADD COLUMN id_sessao TEXT");
            banco.execSQL("CREATE UNIQUE INDEX idx_cobertura_id_sessao ON sessao_cobertura(id_sessao)");
            criarPresencasAbertas(banco);
            atual = 3;
        }
        if (atual < 4 && novo >= 4) {
            // The table built in step 3 already has fonte, and adding it again would fail as a
            // duplicate column.
            if (!temColunaFonte(banco, "presenca_aberta")) {
                banco.execSQL("ALTER TABLE presenca_aberta ADD COLUMN fonte TEXT NOT NULL DEFAULT 'BLUETOOTH'");
                banco.execSQL("CREATE INDEX idx_presenca_fonte ON presenca_aberta(fonte)");
            }
            atual = 4;
        }
        if (atual < 5 && novo >= 5) {
            if (!temColunaFonte(banco, "marco_contagem")) {
                banco.execSQL("ALTER TABLE marco_contagem ADD COLUMN fonte TEXT NOT NULL DEFAULT 'BLUETOOTH'");
                banco.execSQL("CREATE INDEX idx_marco_fonte ON marco_contagem(fonte)");
            }
            atual = 5;
        }
        // Reached when the target is above 5, since no step reaches it.
        if (atual != novo) {
            throw new IllegalStateException(
                "migracao de cobertura nao implementada: " + anterior + " -> " + novo);
        }
    }

    private static void criarMarcos(SQLiteDatabase banco)
    {
        banco.execSQL("CREATE TABLE marco_contagem ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "inicio INTEGER NOT NULL CHECK (inicio >= 0), "
            + "fonte TEXT NOT NULL DEFAULT 'BLUETOOTH')");
        banco.execSQL("CREATE INDEX idx_marco_fonte ON marco_contagem(fonte)");
    }

    private static void criarPresencasAbertas(SQLiteDatabase banco)
    {
        banco.execSQL("CREATE TABLE presenca_aberta ("
            + "chave TEXT PRIMARY KEY, "
            + "id_sessao TEXT NOT NULL UNIQUE, "
            + "fonte TEXT NOT NULL DEFAULT 'BLUETOOTH', "
            + "entrada INTEGER NOT NULL, "
            + "ultimo_sinal INTEGER NOT NULL,"
            + "CHECK (ultimo_sinal >= entrada))");
        banco.execSQL("CREATE INDEX idx_presenca_fonte ON presenca_aberta(fonte)");
    }

    private static boolean temColunaFonte(SQLiteDatabase banco, String tabela)
    {
        try (Cursor c = banco.rawQuery("PRAGMA table_info(" + tabela + ")", null)) {
            int coluna = c.getColumnIndex("name");
            while (coluna >= 0 && c.moveToNext()) {
                if ("fonte".equals(c.getString(coluna))) return true;
            }
        }
        return false;
    }

    void registrar(String fonte, List<SessaoCobertura> sessoes)
    {
        // Runs all inserts in one transaction: if any throws, endTransaction without
        // setTransactionSuccessful undoes the batch.
        SQLiteDatabase banco = getWritableDatabase();
        banco.beginTransaction();
        try {
            for (SessaoCobertura s : sessoes) {
                banco.execSQL("INSERT OR IGNORE INTO sessao_cobertura "
                    + "(fonte, entrada, saida, valida, id_sessao) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{fonte, s.entrada, s.saida, s.valida ? 1 : 0, s.idSessao});
            }
            banco.setTransactionSuccessful();
        } finally {
            banco.endTransaction();
        }
    }

    void sincronizarBluetooth(List<SessaoCobertura> sessoes, List<ObservadorBluetooth.PresencaPersistida> abertas)
    {
        // The source string is the enum constant's name, the same one presencasAbertas() reads
        // back.
        sincronizarSessoes(RelatorioCobertura.Fonte.BLUETOOTH.name(), sessoes, abertas);
    }

    /**
     * Grava as sessões fechadas, remove as presenças abertas que elas fecham e grava as presenças ainda
     * abertas de uma mesma fonte, atomicamente.
     */
    void sincronizarSessoes(
        String fonte,
        List<SessaoCobertura> sessoes,
        List<ObservadorBluetooth.PresencaPersistida> abertas)
    {
        SQLiteDatabase banco = getWritableDatabase();
        banco.beginTransaction();
        try {
            // A session is inserted before its presence is deleted, within the same transaction,
            // so a crash leaves neither or both.
            for (SessaoCobertura s : sessoes) {
                banco.execSQL("INSERT OR IGNORE INTO sessao_cobertura "
                    + "(fonte, entrada, saida, valida, id_sessao) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{fonte, s.entrada, s.saida, s.valida ? 1 : 0, s.idSessao});
                // Sessions without a persistence key, such as those rebuilt by consultar, delete
                // nothing.
                if (s.chavePersistencia != null) {
                    banco.delete("presenca_aberta", "chave = ? AND fonte = ?",
                        new String[]{s.chavePersistencia, fonte});
                }
            }
            // Runs after all deletes, so a key that is both closed and still in abertas ends up
            // stored as open.
            for (ObservadorBluetooth.PresencaPersistida presenca : abertas) {
                // REPLACE first removes any row that clashes on chave or on the unique id_sessao,
                // then inserts the new one.
                banco.execSQL("INSERT OR REPLACE INTO presenca_aberta "
                    + "(chave, id_sessao, fonte, entrada, ultimo_sinal) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{presenca.chave, presenca.idSessao, fonte,
                        presenca.entrada, presenca.ultimoSinal});
            }
            banco.setTransactionSuccessful();
        } finally {
            banco.endTransaction();
        }
    }

    List<ObservadorBluetooth.PresencaPersistida> presencasAbertas()
    {
        return presencasAbertas(RelatorioCobertura.Fonte.BLUETOOTH.name());
    }

    List<ObservadorBluetooth.PresencaPersistida> presencasAbertas(String fonte)
    {
        List<ObservadorBluetooth.PresencaPersistida> lista = new ArrayList<>();
        // Only rows of the given source come back; columns are read in the order of the
        // constructor's arguments.
        try (Cursor c = getReadableDatabase().rawQuery(
            "SELECT chave, id_sessao, entrada, ultimo_sinal FROM presenca_aberta WHERE fonte = ?",
            new String[]{fonte})) {
            while (c.moveToNext()) {
                lista.add(new ObservadorBluetooth.PresencaPersistida(
                    c.getString(0),
                    c.getString(1),
                    c.getLong(2),
                    c.getLong(3)));
            }
        }
        return lista;
    }

    /** As sessões gravadas da fonte que cruzam a janela, ordenadas pela saída. */
    List<SessaoCobertura> consultar(String fonte, long inicio, long fim)
    {
        List<SessaoCobertura> sessoes = new ArrayList<>();
        // Overlap is strict on both ends: with window 100..200, a session 50..100 is left out and
        // 150..250 is returned.
        try (Cursor c = getReadableDatabase().rawQuery(
            "SELECT entrada, saida, valida, id_sessao FROM sessao_cobertura "
                + "WHERE fonte = ? AND saida > ? AND entrada < ? ORDER BY saida",
            new String[]{fonte, String.valueOf(inicio), String.valueOf(fim)})) {
            while (c.moveToNext()) {
                // The rebuilt sessions carry a null persistence key and false in the fourth
                // argument.
                sessoes.add(new SessaoCobertura(c.getLong(0), c.getLong(1), c.getInt(2) == 1,
                    false, c.getString(3), null));
            }
        }
        return sessoes;
    }

    /**
     * Picks the newest marker by id, not by the largest inicio; with no marker for the source the
     * count starts at 0.
     */
    synchronized long inicioContagem(String fonte)
    {
        try (Cursor cursor = getReadableDatabase().rawQuery(
            "SELECT inicio FROM marco_contagem WHERE fonte = ? ORDER BY id DESC LIMIT 1",
            new String[]{fonte})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
    }

    /** Registra um novo início de contagem para a fonte nomeada; o instante não pode recuar. */
    synchronized void zerar(String fonte, long instante)
    {
        // With a newest marker of 1000, instante 999 throws, 1000 is accepted (equal is allowed)
        // and 0 always throws.
        if (instante <= 0L || instante < inicioContagem(fonte)) {
            throw new IllegalArgumentException("instante de zeramento invalido");
        }
        getWritableDatabase().execSQL(
            "INSERT INTO marco_contagem (fonte, inicio) VALUES (?, ?)",
            new Object[]{fonte, instante});
    }

    /** Remove somente o último marco da fonte; sem marcos, a contagem começa em zero. */
    synchronized boolean restaurar(String fonte)
    {
        // The subquery picks the highest id of the source; true only when one row went, false when
        // the source had no marker, after which inicioContagem falls back to the previous marker
        // or 0.
        return getWritableDatabase().delete(
            "marco_contagem",
            "id = (SELECT id FROM marco_contagem WHERE fonte = ? ORDER BY id DESC LIMIT 1)",
            new String[]{fonte}) == 1;
    }
}
