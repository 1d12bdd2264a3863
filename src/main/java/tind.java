/*
 * Simulates the sampling spread of the phi correlation between two independent binary variables
 * and plots it as a histogram, either as an applet or in a standalone window. init reads
 * parameters and builds the drawing panel before the control panel, because the control panel's
 * constructor copies its starting values from the drawing panel's fields. Pressing Ok writes
 * parsed values back into those fields, sets the retrace flag and repaints. paint then reruns
 * every simulation, fills one histogram bin per pixel column, and draws into an offscreen image
 * that is copied to the screen.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Random;

public class tind extends java.applet.Applet {

  static final long serialVersionUID = 180218L;
  controles controlesPanel;
  dessin dessinPanel;
  
  /**
   * Returns the parameter as an integer, or def when it is absent or unparsable. parseInt rejects
   * null with NumberFormatException and parseDouble with NullPointerException, so both catches
   * keep the default.
   */
  private int gparmi(String s, int def) {
    try {
      def=Integer.parseInt(getParameter(s));
    } catch (NumberFormatException e) {
    } catch (NullPointerException e) {
    }
    return def;
  }
  
  private double gparmd(String s, double def) {
    try {
      def=Double.parseDouble(getParameter(s));
    } catch (NumberFormatException e) {
    } catch (NullPointerException e) {
    }
    return def;
  }

  /**
   * The drawing panel must exist before controles is built, since its constructor reads
   * dessinPanel's fields; swapping the two constructions would dereference null.
   */
  public void init() {
    setLayout(new BorderLayout());
    int N=gparmi("N",10);
    int nsimul=gparmi("nsimul",500);
    double p=gparmd("p",0.5);
    double q=gparmd("q",0.5);
    double min=gparmd("min",-2.0);
    double max=gparmd("max",2.0);
    dessinPanel=new dessin(N,p,q,min,max,nsimul);
    controlesPanel=new controles();
    add(controlesPanel,BorderLayout.NORTH);
    add(dessinPanel,BorderLayout.CENTER);
  }
  
  public void destroy() {
    remove(dessinPanel);
    remove(controlesPanel);
  }
  
  public    String getAppletInfo() {
    return "tind par a. Martin";
  }
  
  /**
   * Holds settings and results. hw has one bin per pixel column, histo is the 2x2 count table of
   * one simulated sample, and retrace asks the next paint to redo the simulation.
   */
  protected class dessin extends java.awt.Panel  {

    static final long serialVersionUID = 180218L;
    Image img;
    Graphics g;
    int N,bsup,w,h,nsimul;
    double[] hw;
    double[][] histo;
    double p,q,hmax,min,max,moyenne,variance;
    boolean retrace;
    Random rnd;

    public dessin(int N,double p,double q,double min,double max,int nsimul) {
      super();
      this.N=N;
      this.p=p;
      this.q=q;
      this.min=min;
      this.max=max;
      this.nsimul=nsimul;
      histo=new double[2][2];
      retrace=false;
      rnd=new Random();
    }
  
    private void dessine_histo(Graphics g) {
      // The last bin, index w-1, is left out of both the maximum and the drawing.
      bsup=hw.length-1;
      hmax=0;
      for (int i=0;i<bsup;i++) {
        double y=hw[i];
        if (y>hmax) {
          hmax=y;
        }
      }
      g.setColor(Color.white);
      g.fillRect(1,1,w-2,h-2);
  
      g.setColor(Color.yellow);
      g.drawLine(20,h-40,w,h-40);
      // Pixel column of r = 0, mapping min to column 0 and max to column w. With min -2, max 2 and
      // w 500 it is 250, the same index paint gives r = 0.
      int zero=-(int)(min*w/(max-min));
      g.drawLine(zero,40,zero,h-20);
      g.setColor(Color.blue);
      g.drawString("0",zero,h-20);
      g.drawString(Double.toString(hmax)+"_",5,40);
      g.drawString(Double.toString(min),5,h-20);
      g.drawString(Double.toString(max),w-40,h-20);

      double max2=bsup;
      double y;
      g.setColor(Color.black);
      for (int i=0; i<bsup; i++) {
        y=hw[i];
        if (y>0) {
          // Bar height is scaled so the tallest bin spans h-80 pixels above the baseline at h-40.
          // Empty bins are skipped, which also avoids dividing by a zero hmax.
          int x=(int)(w*i/max2);
          g.drawLine(x,h-40-(int)(y*(h-80)/hmax),x,h-40);
        }
      }
      // Affiche le message en haut à gauche de la fenêtre
      g.drawString("Moyenne = "+moyenne+"; variance = "+variance,20,20);
  
      g.drawRect(0,0,w-1,h-1);
    }
    
    
    /**
     * Skips the default clearing of the panel before paint, since the offscreen image covers the
     * whole area.
     */
    public void update(Graphics g) {
      paint(g);
    }

    public void paint(Graphics g) {
      // The image and hw are rebuilt whenever the size changes. Because the bin count equals the
      // width, a resize also forces a new simulation.
      if ((img==null) || (w!=getSize().width) || (h!=getSize().height)) { // premier lancement ou redimensionnement
        w=getSize().width;
        h=getSize().height;

        img=createImage(w,h); // taille de l'image : idem panneau
        this.g=img.getGraphics();
          
        this.g.setColor(Color.white); // blanc effacera l'arriere plan
        this.g.fillRect(1,1,w-2,h-2);

        // Cadre noir autour du panneau
        this.g.setColor(Color.black);
        this.g.drawRect(0,0,w-1,h-1);
            
        hw=new double[w];
        retrace=true;
      }
      
      if (retrace) {
        retrace=false;
        this.g.setColor(Color.white); // blanc effacera l'arriere plan
        this.g.fillRect(1,1,w-2,h-2);

        // Shows the blanked image on screen while the simulation below runs.
        g.drawImage(img,0,0,this);

        for (int k=0; k<w;k++) {
          hw[k]=0.0;
        }
        moyenne=0;
        variance=0;
        for (int s=0; s<nsimul; s++) {
          // Counts restart for each simulated sample of N pairs.
          histo[0][0]=histo[0][1]=histo[1][0]=histo[1][1]=0;
          for (int i=0; i<N; i++) {
            // The first value is 0 with probability p and the second is 0 with probability q,
            // drawn independently of each other.
            double sp=rnd.nextDouble();
            int p1=0;
            int p2=0;
            if (sp>p) {
              p1=1;
            }
            sp=rnd.nextDouble();
            if (sp>q) {
              p2=1;
            }
            histo[p1][p2]=histo[p1][p2]+1;
          }
      
          // Phi coefficient of the table, (ad-bc) over the square root of the product of the four
          // margins. If a row or column is empty, the numerator is zero too, so r is NaN and fails
          // the range test below.
          double r=(histo[0][0]*histo[1][1]-histo[0][1]*histo[1][0])/Math.sqrt((histo[0][0]+histo[0][1])*(histo[1][0]+histo[1][1])*(histo[0][0]+histo[1][0])*(histo[0][1]+histo[1][1]));
          if ((r>=min) && (r<=max)) {
            // Maps [min,max] onto [0,w]. An r equal to max gives k = w, which the bounds test
            // keeps out of hw while it still enters the sums.
            int k=(int)((r-min)/(max-min)*w);
            moyenne=moyenne+r;
            variance=variance+r*r;
            if ((k>=0) && (k<hw.length)) {
              hw[k]=hw[k]+1;
            }
          }
        }
  
        // Both sums are divided by nsimul, the total number of samples. The variance is the mean
        // of r squared minus the squared mean.
        moyenne=moyenne/nsimul;
        variance=variance/nsimul-moyenne*moyenne;
      }

      dessine_histo(this.g);

      g.drawImage(img,0,0,this);
    }
  }

  /**
   * A row of labelled fields mirroring the drawing panel's settings; REMAINDER on the Ok button
   * ends the row.
   */
  protected class controles extends Panel implements ActionListener {

    static final long serialVersionUID = 180218L;
    TextField tN,tp,tq,tmin,tmax,tnsimul;
    Button ok;
    Font f=new Font("Arial",Font.PLAIN,10);
    GridBagLayout gbl=new GridBagLayout();
    GridBagConstraints gbc=new GridBagConstraints();

    private Label ajoutlbl(String s) {
      Label lab=new Label(s);
      lab.setFont(f);
      lab.setBackground(Color.lightGray);
      gbl.setConstraints(lab,gbc);
      return lab;
    }

    private TextField ajouttf(int taille, int val) {
      TextField tf=new TextField(taille);
      tf.setFont(f);
      tf.setText(Integer.toString(val));
      gbl.setConstraints(tf,gbc);
      return tf;
    }

    private TextField ajouttfd(int taille, double val) {
      TextField tf=new TextField(taille);
      tf.setFont(f);
      tf.setText(Double.toString(val));
      gbl.setConstraints(tf,gbc);
      return tf;
    }

    public controles() {
      setLayout(gbl);
      gbc.fill=GridBagConstraints.BOTH;
      setBackground(Color.lightGray);
      add(tN=ajouttf(5,dessinPanel.N));
      add(ajoutlbl(" tirages simulés "));
      add(tnsimul=ajouttf(5,dessinPanel.nsimul));
      add(ajoutlbl(" fois; p = "));
      add(tp=ajouttfd(5,dessinPanel.p));
      add(ajoutlbl(" q = "));
      add(tq=ajouttfd(5,dessinPanel.q));
      add(ajoutlbl(" min = "));
      add(tmin=ajouttfd(5,dessinPanel.min));
      add(ajoutlbl(" max = "));
      add(tmax=ajouttfd(5,dessinPanel.max));
      add(ok=new Button("Ok"));
      ok.setFont(f);
      gbc.gridwidth=GridBagConstraints.REMAINDER;
      gbl.setConstraints(ok,gbc);
      ok.addActionListener(this);
    }

    /**
     * Keeps the previous value when the text is not an integer and raises zero or negative counts
     * to 1. It then writes the accepted value back, so the field shows what is used.
     */
    private int pint(TextField tf, int val) {
      try {
        val=Integer.parseInt(tf.getText());
      } catch (NumberFormatException e) {}
      if (val<=0) {
        val=1;
      }
      tf.setText(Integer.toString(val));
      return val;
    }

    /**
     * Like pint but with no lower bound, so p, q, min and max take any parsed double.
     */
    private double pdbl(TextField tf, double val) {
      try {
        val=Double.parseDouble(tf.getText());
      } catch (NumberFormatException e) {}
      tf.setText(Double.toString(val));
      return val;
    }

    public void actionPerformed(ActionEvent ev) {
      if (ev.getSource()==ok) {
        dessinPanel.N=pint(tN,dessinPanel.N);
        dessinPanel.nsimul=pint(tnsimul,dessinPanel.nsimul);
        dessinPanel.p=pdbl(tp,dessinPanel.p);
        dessinPanel.q=pdbl(tq,dessinPanel.q);
        dessinPanel.min=pdbl(tmin,dessinPanel.min);
        dessinPanel.max=pdbl(tmax,dessinPanel.max);
        // retrace must be set before repaint; otherwise paint only redraws the old histogram.
        dessinPanel.retrace=true;
        dessinPanel.repaint();
      }
    }
  }

  /**
   * Runs the applet inside a Frame; the fermer listener ends the process when the window closes.
   */
  public static void main(String[] args) {
    tind tind1=new tind();
    tind1.init();
    tind1.start();
    Frame f=new Frame("tind");
    f.addWindowListener(new tind.fermer());
    f.add(tind1);
    f.setSize(500,400);
    f.setVisible(true);
  }

  protected final static class fermer extends WindowAdapter {
    public void windowClosing(WindowEvent ev) {
      System.exit(0);
    }
  }
}
