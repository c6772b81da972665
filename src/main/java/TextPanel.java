import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Maneja un conjunto lineal de subitems que se pueden desplazar
 * de forma secuencial. Muestra texto con saltos de linea y
 * reconoce los items terminados en .png para insertar imagenes
 * dentro del flujo de texto.
 */
public final class TextPanel extends Vector implements ScreenView, Runnable {

	public String header; //Titulo o header opcional
	public Vector headerLines; //Texto del header

	public int firstVisible; //ID del primer subitem visible
	public int backgroundColor; //Color de fondo (hay que definirlo)

	public int marginLeft; //Margen izquierdo (hay que definirlo)
	public int marginTop; //Margen superior (hay que definirlo)
	public int marginRight; //Margen derecho (hay que definirlo)
	public int marginBottom; //Margen inferior (hay que definirlo)
	public int padding; //Padding alrededor  de las imagenes (hay que definirlo)

	public int textColor; //R,G,B para escribir (hay que definirlo)
	public int selectionColor; //R,G,B del fondo de seleccion (hay que definirlo)
	public int headerTextColor; //Color del texto del header (hay que definirlo)
	public int headerBackgroundColor; //Color del fondo del header (hay que definirlo)
	public Font itemFont; //Objeto Font con los items (hay que definirlo)
	public Font headerFont; //Objeto Font con el header (hay que definirlo)
	public Font selectedFont; //Objeto Font con los subitems seleccionables (hay que definirlo)

	public Vector lines; //Vector con las lineas ya tratadas (split de las originales)
	public Vector imageRows; //Conjunto de filas de imagenes independientes (cambian ciclicamente)
	public int width; //Ancho en pixeles (hay que definirlo)
	public int height; //Alto en pixeles (hay que definirlo)

	boolean initialized; //Bandera para saber si fue inicializado
	ScreenLoader host; //Pantalla que vamos a cargar
	boolean atEnd; //Es TRUE cuando se dibuja la ultima linea sin problemas

	MenuScreen scrollBar = new MenuScreen( 0, 0); //Un widget para desplegar la barra de scroll (hay que definirlo)
	boolean needsAnimation = false; //Bandera para saber si ya debe crearse el thread de animacion de imagenes
	boolean stopped = false; //Para indicar que el thread de animacion se debe detener
	SlideCanvas canvas; //Canvas del cual forma parte este centro (hay que definirlo)
    public boolean onLink;
    public boolean centered=false;

    Image headerImage;
    public boolean inverted=false;

    public int sepIndex=-1;

    public String url=null;

    public final String getUrl(){ return url; }

	public TextPanel( ScreenLoader h, int w, int he) {
		super();

		host=h;

		width=w;
		height=he;

		firstVisible=0;
		initialized=false;
		headerLines=null;

        onLink=false;
	}


	public final void setHost( SlideCanvas p) {
		canvas=p;
    }


    public final void invert(){ inverted=true; }

    public final boolean isOnLink(){ return onLink; }

	public final void addCommands(){ ; }
	public final void removeCommands(){ ; }


	//Detiene el thread de animacion de imagenes
	public final void onHide() {
		stopped=true;
	}


	/**
	 * Prepara la pantalla para los calculos posteriores: ajusta los fonts,
	 * carga las imagenes y parte el texto en lineas segun el ancho disponible.
	 */
	private void prepare() {
		int mTH, tlc;
		String texto;
		String stImagen, endImagen;
		int fImagen, iImagen, pngIndex;
		Image newImage;
		int maxHeight, linesImage;
		Vector imagenesFila;

//TODO: Despues hay que hacer que controle con rangos de tamaño al font
		itemFont = host.growFont( itemFont, width, false);
		headerFont = host.growFont( headerFont, width, true);
		selectedFont = host.growFont( selectedFont, width, false);

		lines = new Vector();


		//Thru de items:
		mTH=width-( marginRight+marginLeft)-4;

		scrollBar.width=width;
		scrollBar.height=height;


		//Recorro los opciones de primer nivel:
		imageRows=new Vector();
		for ( int i=0; i<size(); i++) {
			texto=(String)elementAt( i);
        	tlc= texto.length();

        	// Needs more than 4 characters, so an item that is only ".png" is treated as text.
        	if ( tlc>4) {
				stImagen=texto.substring( tlc-4);
            	iImagen=texto.length();
            	if ( stImagen.equals( ".png")) {

            		if ( host.debug ) System.out.println( "Hay im\u00e1genes");

            		maxHeight=0;
            		fImagen=0;
					//TODO: Deberia chequear que sea por lo menos un gif o un png
					//Hay imagen, tiene que desdoblar el item
					imagenesFila=new Vector();
            		while ( ( ( pngIndex=texto.indexOf( ".png", fImagen))!=-1) ) {
                		// Each name runs from fImagen to the end of ".png". The next name starts
                		// after a single separator character, and the loop stops when that runs
                		// past the end of the item.
                		endImagen=texto.substring( fImagen, pngIndex+4);

                		if ( host.debug ) System.out.println( "Imagen<"+endImagen+">");
	                	newImage=ScreenLoader.loadImage( endImagen);

						//Me fijo cual es el de mayor altura:
						tlc=newImage.getHeight()+(padding*2);
						if ( maxHeight<tlc ) maxHeight=tlc;

						imagenesFila.addElement( newImage);

						//Salta el separador entre nombres de imagen
						if ( ( fImagen=pngIndex+5 )>=iImagen ) break;
            		}//while

					//Ajusto la altura que va a tener:
					linesImage=maxHeight/itemFont.getHeight();
					// This rounds up. A row 30 pixels tall including padding, with a 12 pixel
					// font, takes 3 lines, "_0" to "_2".
					if ( (maxHeight%itemFont.getHeight())!=0 ) linesImage++;
					//Agrego tantas lineas como "filas" de imagen encontre:
					for ( int iLine=0; iLine<linesImage; iLine++) {
						lines.addElement( "_"+iLine);
                    }
					if ( host.debug ) System.out.println( "La imagen mayor ocupa <"+linesImage+"><"+maxHeight+"/"+itemFont.getHeight()+">");

					// A thread is started only if some row has more than one image to cycle
					// through.
					if ( imagenesFila.size()>1 ) needsAnimation=true;
					//El ultimo elemento es el indice de la imagen actual
					imagenesFila.addElement( new Integer( 0));
					// Each row holds its images followed by an Integer with the index of the image
					// shown. paint and run read that last element.
					imageRows.addElement( imagenesFila);
					continue;

				}//if tieneImagenes
			}//if

			//Recuerdo la primera linea que tiene ">":
			if ( texto.indexOf( ">")!=-1 && sepIndex==-1 ) { sepIndex=lines.size(); }

			//Ahora me proceso el texto normal:
    		Vector wrapped = MenuScreen.wrapText( texto, mTH, itemFont);

    		for (int j=0; j<wrapped.size(); j++) lines.addElement( wrapped.elementAt(j));
		}//for i

		if ( header!=null && header.length()!=0 ) headerLines=wrapText( header, mTH, headerFont);

		initialized=true;

		// Replaces the grown selectedFont from above with an underlined version of the itemFont
		// face.
		selectedFont=Font.getFont( itemFont.getFace(), Font.STYLE_UNDERLINED, itemFont.getSize());


		//Si hay alguna imagen hago el thread
		if ( !needsAnimation ) return;

		if ( host.debug ) System.out.println( "NEEDS THREAD!");
		new Thread(this).start();

	}//prepare


	public final void paint( Graphics g) {

		int textY, headerY;
		int tlc, fImagen, iImagen, imagenActual, availWidth;
		String texto;
		Image currentImage;
		int lineHeight;
		Vector imagenesFila;

		// Layout is built on the first paint, so fonts, margins and colours set after construction
		// are used.
		if ( !initialized ) prepare();

		g.setClip( 0, 0, width, height);
		g.setColor( backgroundColor);
		g.fillRect( 0, 0, width, height);

		g.setClip( marginLeft, marginTop, width-( marginLeft+marginRight), height-( marginTop+marginBottom) );


		tlc=height-marginBottom-1;

		headerY=marginTop;

		lineHeight=headerFont.getHeight();

		if ( headerLines!=null ) {

			g.setColor( headerBackgroundColor);
			g.fillRect( marginLeft, headerY, width-( marginLeft+marginRight), headerLines.size()*headerFont.getHeight());

			g.setColor( headerTextColor);
			g.setFont( headerFont);
			iImagen=0;
			for ( int i=0; i<headerLines.size(); i++) {
				availWidth=width-(marginLeft+marginRight);
				fImagen=marginLeft+2;

				if ( headerImage!=null && i==0 ) {
					if ( headerImage.getHeight()+3>lineHeight) {
						lineHeight=headerImage.getHeight()+3; //Para que el texto se centre okay
						// Centres the first header line beside the image. With a 20 pixel image
						// and a 12 pixel font, lineHeight is 23 and the text drops (23-12)/2=5
						// pixels.
						iImagen=(lineHeight-headerFont.getHeight())/2;
						availWidth-=(headerImage.getWidth()+marginLeft);
					}
					g.drawImage( headerImage, fImagen, headerY, Graphics.TOP|Graphics.LEFT);
					fImagen+=(headerImage.getWidth()+marginLeft);

					g.setFont( host.shrinkFont( headerFont, availWidth, (String)headerLines.elementAt( i)));
					g.drawString( (String)headerLines.elementAt( i), fImagen, headerY+iImagen, Graphics.TOP|Graphics.LEFT);
				} else {
					g.setFont( host.shrinkFont( headerFont, availWidth, (String)headerLines.elementAt( i)));
					// Lines after the first start below the first line's height, which the image
					// may enlarge, and then take one font height each.
					g.drawString( (String)headerLines.elementAt( i), fImagen, headerY+(i-1)*headerFont.getHeight()+lineHeight, Graphics.TOP|Graphics.LEFT);
				}

			}

			// The header ends after the first line's height plus one font height per remaining
			// line.
			headerY=headerY+headerFont.getHeight()*(headerLines.size()-1)+lineHeight;
			textY=headerY+padding;
		} else {
			if ( headerImage!=null ) {
				g.drawImage( headerImage, (width/2)-(headerImage.getWidth()/2), headerY, Graphics.TOP|Graphics.LEFT);
				headerY=headerY+headerImage.getHeight()+padding; //El padding es solo entre headers y el resto
			}//if
			textY=headerY;
		}//if

		g.setClip( marginLeft, textY, width-(marginLeft+marginRight), height-(textY+marginBottom) );

		//Dibuja las opciones con el font de No-seleccion:
		iImagen=0;
		if ( host.debug ) System.out.println( "PrimeraVisible<"+firstVisible+">");
		int lastScreen;

		// 11 pixels are kept at the top and bottom for the scroll arrows.
		headerY=textY+11;
		lastScreen=tlc-11;

		//Flecha de scroll hacia arriba
		if ( firstVisible!=0 && !centered) scrollBar.drawScrollUp( g, headerY-3);

		//Reajusto el clip para dejar lugar a las flechas de scroll
		g.setClip( marginLeft, headerY, width-(marginLeft+marginRight), height-(headerY+marginBottom+11));

		textY=headerY;

		// Reset on each paint and set again only if a visible link line is drawn.
		onLink=false;
		int i=0;
		for ( ; i<lines.size(); i++) {
			texto=(String)lines.elementAt(i);
			if ( host.debug ) System.out.println( "Pintando <"+texto+">");
			// The "_0" markers are counted before the firstVisible skip, so the row index into
			// imageRows stays right when the list is scrolled.
			if ( texto.equals( "_0") ) iImagen++;
			if ( i<firstVisible ) continue;

			// Keeps charAt(0) valid for an empty line.
			if ( texto==null || texto.length()==0) texto=" ";
			// Any line starting with '_' is drawn as an image placeholder.
			if ( texto.charAt(0)=='_' ) {

				//Está en alguna de las filas heterogeneas. Me agarro la lista:
				imagenesFila=( (Vector)imageRows.elementAt( iImagen-1));
				imagenActual=((Integer)imagenesFila.elementAt( imagenesFila.size()-1) ).intValue();


				if ( host.debug ) System.out.println( "PINTANDO IMAGEN ACTUAL<"+imagenActual+">");
				currentImage=(Image)imagenesFila.elementAt( imagenActual);

				lineHeight=itemFont.getHeight();

				tlc=Integer.parseInt( texto.substring(1));
				// Padding is added once, above the first placeholder of a row.
				if ( tlc==0 )textY+=padding;
				// Every placeholder line of a row draws the same image at the row's top, which is
				// textY minus tlc font heights. When centered, textY is reset so that top lands at
				// the vertical centre.
				if ( centered ) textY=( height/2 )-(currentImage.getHeight()/2)+( itemFont.getHeight()*tlc );
				g.drawImage( currentImage, (width/2)-(currentImage.getWidth()/2),
					textY-itemFont.getHeight()*tlc, Graphics.TOP|Graphics.LEFT);

			} else {

        		lineHeight=itemFont.getHeight();

				g.setColor( selectionColor);
				g.fillRect( marginLeft, textY, width-( marginLeft+marginRight), itemFont.getHeight() );
				g.setColor( textColor);

				// A leading "@" marks a link line. The marker is dropped before drawing, and the
				// highlight is as wide as the text in selectedFont.
				if ( texto.startsWith( "@")) {
                    texto=texto.substring(1);

                    g.setColor( inverted ? 0 : 0xbbffff );
                    g.fillRect( marginLeft, textY, selectedFont.stringWidth(texto), itemFont.getHeight() );
                    g.setColor( inverted ? 0xbbffff : 0 );

                    g.setFont( selectedFont);
                    onLink=true;
                } else {
					g.setFont( itemFont);
				}//if

				g.drawString( texto, marginLeft+2, textY, Graphics.TOP|Graphics.LEFT);
			}//if

			textY+=lineHeight;
			if (textY>lastScreen) break;
		}//for i

		// atEnd is true only when the loop reached the last line without breaking on the bottom
		// limit. selectNext uses it to stop scrolling.
		if ( i==lines.size()) atEnd=true; else atEnd=false;


		g.setClip( marginLeft, headerY, width-(marginLeft+marginRight), height-(headerY+marginBottom) );
		if ( !atEnd && !centered ) scrollBar.drawScrollDown( g, lastScreen+3);

	}//paint


	public final void selectNext() {
		// Stops at the last line, or once the last line is already on screen.
		if ( firstVisible==lines.size()-1 || atEnd) return;
		firstVisible++;
	}//selectNext


	public final void selectPrevious() {
		if ( firstVisible==0) return;
		firstVisible--;
	}//selectPrevious


	public final String getNext() {
    	return null;
	}//getNext

	public final Image getImage() {
    	return null;
	}//getImage


	public final void setImage( Image newI) {
    	headerImage=newI;
	}//setImage


	/**
	 * Toma un valor para mostrar y devuelve un vector de strings, de acuerdo
	 * al ancho en pixeles de la pantalla.
	 */
	private static Vector wrapText( String text, int fitWidth, Font font) {
		if ( ScreenLoader.debug ) System.out.println( "TrataTextos<"+text+"> size<"+fitWidth+">");
		Vector vector = new Vector();

		if (text == null || text.length() == 0) {
			vector.addElement("");
			return vector;
		}

		char c = '\0';
        int from=0, to=0;
        int w = 0;
        int cw;
        boolean newLineFound=false;
        for ( int index=0; index<text.length(); index++) {
			c=text.charAt( index);
            cw=font.charWidth( c);

            //Salto de linea escrito como barra invertida seguida de 'n':
            if ( c=='\\' && index+1<text.length() && text.charAt( index+1)=='n' ) { c='\n'; newLineFound=true; to=index; ++index;	}
			else if ( c==' ' || c=='\n') to=index;

            if ( c!='\n' && w+cw<=fitWidth) w+=cw; else {
				//Sin espacio en la linea: parte la palabra aqui, sin perder letras
				boolean cut= c!='\n' && to==from;
				// With no space since the last break, the word is cut at the current character.
				// from+1 forces at least one character per line even when one character is wider
				// than fitWidth, so the loop always moves forward.
				if ( cut ) to=Math.max( index, from+1);
				if ( ScreenLoader.debug ) System.out.println( "from<"+from+"> to<"+to+">");
				if ( ScreenLoader.debug ) System.out.println( "=<"+text.substring( from, to)+">");
				vector.addElement( text.substring( from, to));

                w=0;
                from=cut ? to : to+1;
                // A written "\n" is two characters, so from skips both the backslash and the n.
                // For example, "ab\ncd" gives "ab" and "cd".
                if ( newLineFound ) from++;

                newLineFound=false;
                to=from;
                // The loop increment brings index back to from, so the next line is measured from
                // its first character.
                index=from-1;
			}//if
		}//for


		//Pongo el resto de lo que quedo:
		if ( from<text.length() ) {
			if ( ScreenLoader.debug ) System.out.println( "from<"+from+">");
			if ( ScreenLoader.debug ) System.out.println( "=<"+text.substring(from)+">");
			vector.addElement( text.substring( from) );
		} else if ( c=='\n' ) vector.addElement("");

		return vector;
	}//wrapText


	//Avanza ciclicamente la imagen actual de cada fila y repinta
	public final void run() {

		if ( host.debug ) System.out.println( "Thread start");
		int iImagen, maxImage, imagenActual;
		Vector imagenesFila;

		while (!stopped) {
			try {
				// This is the interval between image changes, in milliseconds. Interruptions are
				// ignored and the loop goes on.
				Thread.sleep( 2000);
			}//try
			catch ( java.lang.Exception e) {}

			//Si alguna de las imagenes ya se agoto y hay que volver a empezar:
			if ( host.debug ) System.out.println( "Thread action");


			for ( int i=0; i<imageRows.size(); i++) {
				imagenesFila=((Vector)imageRows.elementAt( i));

				maxImage=imagenesFila.size()-1;
				// The last element is the index, so images run from 0 to size-2. Three images
				// cycle 0, 1, 2, 0.
				maxImage=maxImage-1;
				imagenActual=((Integer)imagenesFila.elementAt( imagenesFila.size()-1) ).intValue();

				if ( host.debug ) System.out.println( "ImagenActual <"+imagenActual+">");
				if ( host.debug ) System.out.println( "maxImage <"+maxImage+">");

				imagenActual++;
				if ( imagenActual>maxImage ) imagenActual=0;

				imagenesFila.setElementAt( new Integer( imagenActual), imagenesFila.size()-1);
				if ( host.debug ) System.out.println( "Fijo imagenActual a <"+imagenActual+">");
			}//for imagenesFila

			// Checked again after the sleep, so onHide stops repaints without waiting another
			// cycle.
			if ( stopped ) break;
			canvas.repaint();

		}//while

		if ( host.debug ) System.out.println( "Thread stop");
	}//Thread

}//TextPanel
