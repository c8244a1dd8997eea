/*
 * Tests PonteDeSinalUsb over CanoCurto, a fake serial port that takes at most a set number of
 * bytes per write and hands back queued bytes on read. Each bridge comes from a USB serial profile
 * with the bridge on, a 16-byte frame limit and a fake clock at 0. One test checks that short
 * writes still deliver the whole frame. The other checks that a reply as long as the frame limit
 * is accepted.
 */
package br.com.drateza.eco.dominio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PonteDeSinalUsbTest {

    /** A serial port that accepts at most a few bytes per write and hands back queued bytes. */
    private static final class CanoCurto implements TransporteSerialUsb {
        /**
         * Every byte written so far, in order, for comparison with the encoded frame.
         */
        final ByteArrayOutputStream escrito = new ByteArrayOutputStream();
        final int porEscrita;
        /**
         * Bytes to hand back. lidos counts those already read, so each ler continues where the
         * last stopped and returns 0 once all are gone.
         */
        byte[] aLer = new byte[0];
        int lidos;

        CanoCurto(int porEscrita) {
            this.porEscrita = porEscrita;
        }

        @Override public Abertura abrir() { return Abertura.PRONTO; }
        @Override public int escrever(byte[] quadro) {
            // Takes only the first porEscrita bytes and reports that count, leaving the caller to
            // send the rest.
            int n = Math.min(porEscrita, quadro.length);
            escrito.write(quadro, 0, n);
            return n;
        }
        @Override public int ler(byte[] destino) {
            int n = Math.min(destino.length, aLer.length - lidos);
            System.arraycopy(aLer, lidos, destino, 0, n);
            lidos += n;
            return n;
        }
        @Override public boolean aindaAberto() { return true; }
        @Override public void fechar() { }
    }

    private static PonteDeSinalUsb ponte(CanoCurto cano) {
        Map<String, String> perfil = new HashMap<String, String>();
        // "1" turns the bridge on, and "16" sets the frame limit that both tests encode against.
        perfil.put(PerfilDeCalibragem.chaveDeDisco(FonteDeCalibragem.USB_SERIAL, PerfilDeCalibragem.Chave.PONTE_LIGADA), "1");
        perfil.put(PerfilDeCalibragem.chaveDeDisco(FonteDeCalibragem.USB_SERIAL, PerfilDeCalibragem.Chave.QUADRO_MAXIMO), "16");
        return PonteDeSinalUsb.montar(cano, PerfilDeCalibragem.deChaves(FonteDeCalibragem.USB_SERIAL, perfil),
                new Relogio.Falso(0L));
    }

    @Test
    public void escritaParcialMandaSoORestoDoQuadro() {
        // With 5 bytes per write, the frame goes out over several writes. The bytes written must
        // equal the encoded SONDA frame exactly, so no part is sent twice or skipped.
        CanoCurto cano = new CanoCurto(5);
        PonteDeSinalUsb ponte = ponte(cano);

        assertTrue(ponte.enviar(PacoteSerialUsb.Tipo.SONDA, null).aceito());

        // The first frame the bridge sends must carry sequence number 1.
        assertArrayEquals(PacoteSerialUsb.codificar(PacoteSerialUsb.Tipo.SONDA, 1, new byte[0], 16).bytes(),
                cano.escrito.toByteArray());
    }

    @Test
    public void respostaDoTamanhoMaximoDoQuadroEAceita() {
        CanoCurto cano = new CanoCurto(16);
        PonteDeSinalUsb ponte = ponte(cano);
        ponte.enviar(PacoteSerialUsb.Tipo.SONDA, null);
        // A RESPOSTA_SONDA with sequence 1 and a 6-byte payload, encoded against the same 16-byte
        // limit, is queued after the probe has gone out.
        cano.aLer = PacoteSerialUsb.codificar(PacoteSerialUsb.Tipo.RESPOSTA_SONDA, 1, new byte[6], 16).bytes();

        ponte.inspecionar();

        // Once the reply is read, the bridge stops waiting and keeps it as its last reply.
        assertFalse(ponte.esperandoResposta());
        assertEquals(PacoteSerialUsb.Tipo.RESPOSTA_SONDA, ponte.ultimaResposta().tipo());
    }
}
