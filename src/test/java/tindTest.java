/*
 * Tests for the tind applet: each test builds it in a hidden frame, paints its drawing panel into
 * an offscreen image, then checks the histogram counts in hw, the mean, the variance and the six
 * form fields. The surAwt rule runs every test body on the AWT event thread through invokeAndWait,
 * and ferme disposes all frames afterwards. The image field is shared, so peint must run before
 * any pixel check reads it. The ok helper drives the form by filling the fields and firing the Ok
 * button.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.security.Permission;
import java.util.HashMap;
import java.util.Random;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;

/** Tests de tind ; il faut un affichage (xvfb-run). Chaque test tourne sur le thread AWT. */
public class tindTest {

  @Rule public TestRule surAwt=(base,desc)->new Statement() {
    public void evaluate() throws Throwable {
      // The one-slot array carries a failure out of the event-thread lambda; without the rethrow
      // below, a failed assertion would be swallowed and the test would pass.
      Throwable[] err={null};
      EventQueue.invokeAndWait(()->{ try { base.evaluate(); } catch (Throwable e) { err[0]=e; } });
      if (err[0]!=null) throw err[0];
    }
  };

  @After public void ferme() {
    // Disposing every frame keeps windows left by one test out of the Frame.getFrames() search in
    // demarreCommeProgramme.
    for (Frame f : Frame.getFrames()) f.dispose();
  }

  /** Hote d'applet du test : ne repond qu'aux parametres de la page. */
  static class hote implements AppletStub {
    HashMap<String,String> parms=new HashMap<>();
    /**
     * Arguments are read as key, value pairs; an odd count makes kv[i+1] throw, and any name not
     * given makes getParameter return null.
     */
    hote(String... kv) { for (int i=0; i<kv.length; i+=2) parms.put(kv[i],kv[i+1]); }
    public String getParameter(String s) { return parms.get(s); }
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return null; }
    public URL getCodeBase() { return null; }
    public AppletContext getAppletContext() { return null; }
    public void appletResize(int w, int h) {}
  }

  /** Une applet initialisee comme par son hote, dans un Frame 500x400 affichable mais cache. */
  private tind lance(AppletStub stub) {
    tind t=new tind();
    if (stub!=null) t.setStub(stub);
    t.init();
    Frame f=new Frame();
    f.add(t);
    // addNotify creates the native peers without showing the frame, so validate can lay out the
    // panels and give them real sizes, which peint needs for the image.
    f.addNotify();
    f.setSize(500,400);
    f.validate();
    return t;
  }

  private BufferedImage image;

  /** Peint le panneau de dessin ; rend le nombre de tirages comptes dans hw. */
  private double peint(tind t) {
    // The image takes the panel's current size, so peint must not run before layout has given the
    // panel a nonzero width and height.
    image=new BufferedImage(t.dessinPanel.getWidth(),t.dessinPanel.getHeight(),BufferedImage.TYPE_INT_RGB);
    t.dessinPanel.paint(image.getGraphics());
    double n=0;
    // The sum of hw is the number of draws that landed in a histogram column, not nsimul.
    for (double c : t.dessinPanel.hw) n+=c;
    return n;
  }

  private void ok(tind t, String N, String nsimul, String p, String q, String min, String max) {
    tind.controles c=t.controlesPanel;
    c.tN.setText(N); c.tnsimul.setText(nsimul); c.tp.setText(p);
    c.tq.setText(q); c.tmin.setText(min); c.tmax.setText(max);
    // dispatchEvent runs the button's listeners before returning, so the caller can check fields
    // and panel values right away.
    c.ok.dispatchEvent(new ActionEvent(c.ok,ActionEvent.ACTION_PERFORMED,"Ok"));
  }

  private void champs(tind t, String... v) {
    tind.controles c=t.controlesPanel;
    assertArrayEquals(v,new String[] {c.tN.getText(),c.tnsimul.getText(),c.tp.getText(),
        c.tq.getText(),c.tmin.getText(),c.tmax.getText()});
  }

  @Test public void demarreCommeProgramme() {
    tind.main(new String[0]);
    Frame f=null;
    for (Frame g : Frame.getFrames()) if (g.isVisible() && "tind".equals(g.getTitle())) f=g;
    assertNotNull(f);
    assertEquals(500,f.getWidth());
    assertEquals(400,f.getHeight());
    tind t=(tind)f.getComponent(0);
    assertSame(t,t.dessinPanel.getParent());
    assertSame(t,t.controlesPanel.getParent());
    champs(t,"10","500","0.5","0.5","-2.0","2.0");
    assertTrue(f.getWindowListeners()[0] instanceof tind.fermer);
    // fermer doit quitter le programme : on intercepte System.exit.
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(Permission perm) {}
      public void checkExit(int status) { throw new SecurityException("exit "+status); }
    });
    try {
      f.getWindowListeners()[0].windowClosing(new WindowEvent(f,WindowEvent.WINDOW_CLOSING));
      fail("fermer n'a pas quitte");
    } catch (SecurityException e) {
      assertEquals("exit 0",e.getMessage());
    } finally {
      System.setSecurityManager(null);
    }
  }

  @Test public void simuleEtDessine() {
    tind t=lance(null);
    double n=peint(t);
    assertEquals(t.dessinPanel.getWidth(),t.dessinPanel.hw.length);
    // N=10 : quelques tirages ont une ligne ou colonne vide et ne comptent pas.
    assertTrue(n>450 && n<=500);
    assertTrue(t.dessinPanel.variance>0);
    assertTrue(Math.abs(t.dessinPanel.moyenne)<0.1);
    // La valeur 0 tombe au milieu de [-2, 2] : les barres sont centrees.
    double centre=0;
    // centre is the count-weighted mean column index; with a 480-pixel panel it must fall within
    // 24 of column 240.
    for (int k=0; k<t.dessinPanel.hw.length; k++) centre+=k*t.dessinPanel.hw[k]/n;
    assertEquals(t.dessinPanel.getWidth()/2,centre,t.dessinPanel.getWidth()/20);
    assertEquals(Color.black.getRGB(),image.getRGB(0,0));
    int noirs=0;
    for (int x=1; x<image.getWidth()-1; x++) if (image.getRGB(x,image.getHeight()/2)==Color.black.getRGB()) noirs++;
    assertTrue("aucune barre dessinee",noirs>0);
  }

  @Test public void moyenneEtVarianceDuCoefficient() {
    tind t=lance(null);
    // The fixed seed makes the mean and variance repeatable; the expected variance 0.001 equals
    // 1/N for N=1000.
    t.dessinPanel.rnd=new Random(1);
    t.dessinPanel.N=1000;
    peint(t);
    assertEquals(0,t.dessinPanel.moyenne,0.01);
    assertEquals(0.001,t.dessinPanel.variance,0.0003);
  }

  @Test public void tableauSansLigneNeCompteQueDansNsimul() {
    tind t=lance(null);
    // With N=1 no draw is counted, so hw sums to zero while mean and variance stay exactly 0.
    t.dessinPanel.N=1;
    assertEquals(0,peint(t),0);
    assertEquals(0.0,t.dessinPanel.moyenne,0);
    assertEquals(0.0,t.dessinPanel.variance,0);
  }

  @Test public void horsDeMinMaxEstExclu() {
    tind t=lance(null);
    // Raising min to 0 drops the negative coefficients, so fewer than 400 of 500 draws remain and
    // the mean moves above zero.
    t.dessinPanel.min=0;
    assertTrue(peint(t)<400);
    assertTrue(t.dessinPanel.moyenne>0.05);
    // N=2, min=max=1 : seuls les tirages de coefficient 1 comptent, proportion m, variance m(1-m).
    t=lance(null);
    tind.dessin d=t.dessinPanel;
    d.N=2;
    d.min=d.max=1;
    double n=peint(t);
    assertTrue(n>25 && n<100);
    assertEquals(n/d.nsimul,d.moyenne,1e-9);
    assertEquals(d.moyenne*(1-d.moyenne),d.variance,1e-9);
  }

  @Test public void okRelanceAvecLesChamps() {
    tind t=lance(null);
    assertTrue(peint(t)>450);
    // The next assertions show the handling of bad input: unreadable N and p fall back to 10 and
    // 0.5, nsimul 0 is raised to 1, and min and max are shown as doubles.
    ok(t,"dix","0","x","0.3","-1","1");
    champs(t,"10","1","0.5","0.3","-1.0","1.0");
    tind.dessin d=t.dessinPanel;
    assertArrayEquals(new double[] {10,1,0.5,0.3,-1,1},new double[] {d.N,d.nsimul,d.p,d.q,d.min,d.max},0);
    assertTrue(peint(t)<=1);
    // A negative N is brought up to 1.
    ok(t,"-4","20","0.5","0.5","-2","2");
    assertEquals(1,d.N);
  }

  @Test public void lanceeCommeApplet() {
    tind t=lance(new hote("N","40","nsimul","1000","p","0.3","q","0.6","min","-1.0","max","1.0"));
    // Les champs sont remplis depuis dessinPanel : ils montrent ce qu'init a lu.
    champs(t,"40","1000","0.3","0.6","-1.0","1.0");
    // N et p illisibles, les autres absents : chacun garde son defaut.
    t=lance(new hote("N","dix","p","x"));
    champs(t,"10","500","0.5","0.5","-2.0","2.0");
    assertEquals("tind par a. Martin",t.getAppletInfo());
    t.destroy();
    // destroy must remove every child component from the applet.
    assertEquals(0,t.getComponentCount());
  }

  @Test public void redimensionne() {
    tind t=lance(null);
    peint(t);
    Frame f=(Frame)t.getParent();
    // After shrinking, the next paint must rebuild hw and the image buffer at the new panel width.
    f.setSize(300,250);
    f.validate();
    int w=t.dessinPanel.getWidth();
    assertTrue(peint(t)>450);
    assertEquals(w,t.dessinPanel.hw.length);
    assertEquals(w,t.dessinPanel.img.getWidth(null));
  }
}
