/*
 * The app's local SQLite database. It creates the schema from EsquemaBanco, upgrades it through
 * SubidaDeEsquema, and runs the SQL text of the dados layer as its Executor. An upgrade order that
 * fails is recorded for falhaDeSubida and the remaining orders still run, so the app opens and its
 * panel can show the failure.
 */
package br.com.drateza.eco.aparelho;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import br.com.drateza.eco.dados.EsquemaBanco;
import br.com.drateza.eco.dados.Executor;
import br.com.drateza.eco.dados.SubidaDeEsquema;

import java.util.ArrayList;
import java.util.List;

final class EcoBanco extends SQLiteOpenHelper implements Executor {

    /** Descricao da primeira ordem de subida de esquema que falhou, ou null. */
    private static volatile String falhaDeSubida;

    EcoBanco(Context contexto) {
        super(contexto, EsquemaBanco.NOME_ARQUIVO, null, EsquemaBanco.VERSAO);
    }

    static String falhaDeSubida() {
        return falhaDeSubida;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String ordem : EsquemaBanco.todasAsOrdens()) {
            db.execSQL(ordem);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int versaoAntiga, int versaoNova) {
        for (String ordem : SubidaDeEsquema.ordensPara(versaoAntiga, versaoNova)) {
            try {
                db.execSQL(ordem);
            } catch (RuntimeException causa) {
                if (falhaDeSubida == null) {
                    falhaDeSubida = SubidaDeEsquema.descreverFalha(ordem, causa);
                }
            }
        }
    }

    @Override
    public List<Fila> consultar(String sql) {
        List<Fila> linhas = new ArrayList<>();
        try (Cursor cursor = getWritableDatabase().rawQuery(sql, null)) {
            int colunas = cursor.getColumnCount();
            while (cursor.moveToNext()) {
                String[] valores = new String[colunas];
                for (int i = 0; i < colunas; i++) {
                    valores[i] = cursor.isNull(i) ? null : cursor.getString(i);
                }
                linhas.add(new Fila(valores));
            }
        }
        return linhas;
    }

    @Override
    public long inserir(String sql) {
        try (SQLiteStatement ordem = getWritableDatabase().compileStatement(sql)) {
            return ordem.executeInsert();
        }
    }

    @Override
    public void executar(String sql) {
        getWritableDatabase().execSQL(sql);
    }

    @Override
    public void emTransacao(Runnable trabalho) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            trabalho.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
