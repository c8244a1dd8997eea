/*
 * Boots the app under Robolectric and checks two things: the application object builds its shared
 * operation, and the bridge registers the EcoCoverage plugin. It then prints the title, the plugin
 * names and the operation's panel for whoever reads the test log.
 */
package br.com.drateza.eco;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.drateza.eco.aparelho.EcoAplicacao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android does: EcoAplicacao from the manifest, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class InicioDoAppTest {

    @Test
    public void abreAplicacaoEAtividadeComOPluginRegistrado() {
        // setup() takes the activity through create, start and resume, so the bridge already
        // exists when it is read below.
        MainActivity atividade = Robolectric.buildActivity(MainActivity.class).setup().get();
        EcoAplicacao aplicacao = (EcoAplicacao) atividade.getApplication();
        assertNotNull(aplicacao.operacao());
        assertTrue(atividade.getBridge().getPluginNames().contains("EcoCoverage"));
        System.out.println("Eco: " + atividade.getTitle() + " | plugins " + atividade.getBridge().getPluginNames());
        System.out.println(aplicacao.operacao().painel(System.currentTimeMillis()));
    }
}
