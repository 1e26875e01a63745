package com.ixdeto.tinytab.misviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.mapas.MapDownloaderInterface;
import com.ixdeto.tinytab.mapas.Mapa;
import com.ixdeto.tinytab.mapas.MapaRaiz;
import com.ixdeto.tinytab.mapas.Tile;
import com.ixdeto.tinytab.mapas.interfaces.Reseteable;
import com.ixdeto.tinytab.misviews.interfaces.Pintable;

import java.util.ArrayList;

public class MosaicView extends View {

	
	private Rect rectOrigen;
	private Rect rectDestino;
	private Paint paint;
	private Mapa mc;
	private MapaRaiz mr;
	private Tile[] t = new Tile[0];
	private float zoom = 1;

	
	private int altPan;
	private int posTop;
	private int diff;
	private int diffM;
	
	private Rect rectMapatemp;
	private Rect rectIntersection;
	private Call llamame;
	
	public static interface Call{
		public void alerta();
	}
	


	
	private float perspectiva;
	
	// Coordenadas del centro del mapa
	private int xCentro;
	private int yCentro;
	
	private int xToMargenCuadroReal_2;
	private int yToMargenCuadroReal_2;
	

	private int xToMargenCuadroReal;
	private int yToMargenCuadroReal;
	
	private int xToMargenCuadroZoom;
	private int yToMargenCuadroZoom;

	private int viewAncho;
	private int viewAlto;
	private int viewAncho_2;
	private int viewAlto_2;
	


	private boolean rotar;
	private int anguloRotacion;
	

	private int NUM_IMAGES=3;
	private   int PIX_IMAGE=512;
	boolean xlarge=false;
	boolean medium=false;
	
	private int toX=-1;
	private int toY;
	private int fromX;
	private int fromY;
	private int xIndex;
	private int yIndex;
	
	private boolean dirty;
	private boolean noRecolocar;
	
	private Camera c;
	private Object lock2;
	
	private Ordenador res;
	private Ordenador tilesCache;
	private Bitmap cargando;
	
	private ArrayList<Pintable> pintables;
	
	public boolean isNoRecolocar() {
		return noRecolocar;
	}
	
	public boolean isDibujate() {
		return dibujate;
	}
	public void setDibujate(boolean dibujate) {
		this.dibujate = dibujate;
	}

	// flag que indica si este MosaicView debe dibujarse
	private boolean dibujate;
	
	private HandlerThread recolocador;
	private Handler handlerRecolocador;
	
	// num max de imagenes en la cache de tiles
	public static final int MAX_NUM_IMAGES = 64;
	
	// recorrido en espiral desde el centro de una rejilla 9x9
	private int[] xVal = { 
			4,4,3,3,3,4,5,5,5,5,4,3,2,2,2,2,2,3,4,5,6,6,6,6,6,6,5,4,3,2,1,1,1,1,1,1,1,
			2,3,4,5,6,7,7,7,7,7,7,7,7,6,5,4,3,2,1,0,0,0,0,0,0,0,0,0,
			1,2,3,4,5,6,7,8,8,8,8,8,8,8,8,8};
	private int[] yVal = { 
			4,5,5,4,3,3,3,4,5,6,6,6,6,5,4,3,2,2,2,2,2,3,4,5,6,7,7,7,7,7,7,6,5,4,3,2,1,
			1,1,1,1,1,1,2,3,4,5,6,7,8,8,8,8,8,8,8,8,7,6,5,4,3,2,1,0,0,0,0,0,0,0,0,0,
			1,2,3,4,5,6,7,8};
	
	private class Ordenador{
		/** Array que contiene indices de tiles (las cuadriculas del mosaico) segun prioridad*/
		public int [][] tilesCache;
		/** numero total de tiles para esta operacion*/
		public int num;
	}
	
	/**
	 * Degrees to radians (pi/180).
	 */
	private final double GRA_RAD = 0.017453293; 

	
	/**
	 * Constructor basica para crear clases desde codigo
	 */
	public MosaicView(Context context) {
		super(context);
		c = new Camera();
		lock2 = new Object();
		rectOrigen = new Rect();
		rectDestino = new Rect();
		pintables = new ArrayList<Pintable>(5);
		init(context);
	}

	/**
	 * Creador llamado desde la creacion del view en XML
	 */
	public MosaicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		c = new Camera();
		lock2 = new Object();
		rectOrigen = new Rect();
		rectDestino = new Rect();
		pintables = new ArrayList<Pintable>(5);
		init(context);
	}
	
	/**
	 * Creador llamado desde la creacion del view en XML con estilos
	 */
	public MosaicView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		c = new Camera();
		lock2 = new Object();
		rectOrigen = new Rect();
		rectDestino = new Rect();
		pintables = new ArrayList<Pintable>(5);
		init(context);
	}
	

	
	private Rect rectMapa;
	private Rect rectPantalla;
	private Rect rectPantallaZoom;
	
	private void init(Context ctx){

		// initializa
		rectMapa = new Rect();
		rectMapatemp = new Rect();
		rectIntersection = new Rect();
		rectPantalla = new Rect();
		rectPantallaZoom = new Rect();
		
		tilesCache = new Ordenador();
		
		tilesCache.tilesCache=new int[2][MAX_NUM_IMAGES];
		
		dirty = true;

		
		
		recolocador = new HandlerThread("recolocador");
		recolocador.start();
		// The downloader posts to this handler when tiles arrive. It runs off the UI thread, so it
		// must use postInvalidate. Clearing msg.obj drops the message's reference.
		handlerRecolocador = new Handler(recolocador.getLooper()){
			public void handleMessage(Message msg) {
				msg.obj=null;
				postInvalidate();
			}
		};
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setARGB(220, 166, 23, 64);
		paint.setStrokeWidth(3);
		cargando = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.cargando);
		
	}
	
	/**
	 * determina el tamanyo maximo y calcula el tilesize, maxsize etc
	 */
	private void setMaxDim(){
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager w =(WindowManager)(AppStatus.getInstance().getSystemService(Context.WINDOW_SERVICE));
        w.getDefaultDisplay().getMetrics(displaymetrics);

 
        //Cual usaremos?? 
      	medium = Math.max(displaymetrics.heightPixels, displaymetrics.widthPixels) >=800; 
      	xlarge = Math.max(displaymetrics.heightPixels, displaymetrics.widthPixels)>=1024;
		
		if (mr != null && mr.capasMapa[0].anchoImagen == 256) {

			if (xlarge) {
				NUM_IMAGES = 64;
			} else if (medium) {
				NUM_IMAGES = 49;
			} else {
				NUM_IMAGES = 16;
			}
			PIX_IMAGE = 256;
		} else if (mr != null && mr.capasMapa[0].anchoImagen == 512) {
			if (xlarge) {
				NUM_IMAGES = 25;
			} else if (medium) {
				NUM_IMAGES = 12;
			} else {
				NUM_IMAGES = 9;
			}
			PIX_IMAGE = 512;
		} else if (mr != null && mr.capasMapa[0].anchoImagen == 128) {

			if (xlarge) {
				NUM_IMAGES = 64;
			} else if (medium) {
				NUM_IMAGES = 64;
			} else {
				NUM_IMAGES = 32;
			}
			PIX_IMAGE = 128;
		}
		// el cuadro esta definido por su esquina superior izquierda
		// en WHOLE mundo
		
		
		rectMapa.right = mc.numeroImagenesX * PIX_IMAGE;
		rectMapa.bottom =  mc.numeroImagenesY * PIX_IMAGE;
		
		
		mr.getDownloader().setCacheSize(NUM_IMAGES);

	}
	

	/**
	 * Inicia el Mosaico sin iniciar la actividad en background
	 * @param mr mapa a mostrar
	 */
	public void iniciaMosaico(final MapaRaiz mr,final int indiceMapa,  Bitmap [][] mapasCache) {

		handlerRecolocador.post(new Runnable(){
			@Override
			public void run() {
				
				// This only takes effect while the recolocador is stopped with paraRecolocador;
				// otherwise it logs and returns. The swap happens under lock2, the same lock
				// onDraw holds while it reads tiles.
				if(!noRecolocar){
					Log.w("oruxmaps", "recolocando, cagada!!!!");
					return;
				} 
				synchronized (lock2) {
					MosaicView.this.mr = mr;
					MosaicView.this.mc = mr.capasMapa[indiceMapa];
					
					// This needs mr and mc to be set, because it reads mc. NUM_IMAGES and
					// PIX_IMAGE change only for tile widths of 128, 256 or 512; any other width
					// keeps the previous values.
					setMaxDim();
					
					MosaicView.this.mr.getDownloader().setHandler(handlerRecolocador);
					
					MosaicView.this.toX = -1;// para que redibuje todo
					MosaicView.this.toY = -1;
					MosaicView.this.fromX = 0;
					MosaicView.this.fromY = 0;
			
				}
			}
		});
	}
	
	/**
	 * centra un mosaico en una coordenada x,y
	 * @param x
	 * @param y
	 */
	private void centraMosaico(int x, int y) {

		dirty = true;
		
		xCentro = x;
		yCentro = y;
		rectPantalla.offsetTo(xCentro - xToMargenCuadroReal, yCentro - diffM	- yToMargenCuadroReal);
		rectPantallaZoom.offsetTo(xCentro - xToMargenCuadroZoom, yCentro	- diff - yToMargenCuadroZoom);
	}

	/**
	 * Debe usarse para centrar o recolocar el mosaico
	 * @param x
	 * @param y
	 */
	public void irXY(int x, int y) {
		centraMosaico(x, y);
		invalidate();		
	}
	
	/**
	 * Obtiene el desplazamiento vertical desde donde se empezara a pintar los mapas
	 * es util para pintar centrado a una altura especifica
	 * @return
	 */
	public int getDiffM(){
		return diffM;
	}

	/**
	 * Centra/resetea las variables relativas a la posicion
	 * @return el diffM actualizado
	 */
	private int setPosicion(){
		// tengo en cuenta la altura y la posicion
		if(altPan == posTop*2 ){ 
			// si es igual lo pongo al centro
			diffM = 0;
		}else{
			// si es distinto lo tengo en cuenta
			//TODO: Si es un mapaBasico usar otro CAlculo
			diffM = posTop  - viewAlto/2;  			// uso viewALto como base
		}
		
		// The offset in zoomed map pixels. At zoom 2, a diffM of -100 becomes -50.
		diff = (int) (diffM / zoom);
		return diffM;
	}
	
	/**
	 * Indica la altura del panel y la parte superior del mismo
	 * para descentrar el mapa
	 * @param altoPantalla
	 * @param posTop
	 */
	public void setPosTop(int altoPantalla, int posTop) {
		this.posTop = posTop;
		altPan=altoPantalla;
		setPosicion();
		cambiaTamanyo(viewAncho,viewAlto);
	}

	
	/**
	 * envia un mensaje al thread del recolocador para que pare cuando pueda
	 */
	public void paraRecolocador(final Runnable r, final Handler h){
		// This jumps ahead of queued work so that pending moves stop before anything else runs on
		// the thread. The caller's Runnable is posted only when both r and h are given.
		handlerRecolocador.postAtFrontOfQueue(new Runnable(){
			@Override
			public void run() {
				noRecolocar = true;
				if(mr!=null&&mr.online){
					mr.getDownloader().eliminaPendientes();
				}
				if(r!=null&&h!=null)
					h.post(r);
			}			
		});		
	}

	
	public void reiniciaRecolocador(final Runnable r, final Handler h){
		handlerRecolocador.post(new Runnable(){
			@Override
			public void run() {
				noRecolocar = false;
				if(r!=null&&h!=null)
					h.post(r);
			}			
		});		
	}
	
	 /** val perspectiva in degAngle */
    public float getPerspectiva() {
        return perspectiva;
    }

    /** 
     * sets perspectiva in degAngle 
     * @param perspectiva
     */
    public void setPerspectiva(float perspectiva) {
    	// Only angles from 0 to 30 degrees are accepted; any other value is ignored without error.
    	if (perspectiva > 30f || perspectiva < 0f) return;
    	this.perspectiva = perspectiva;
    	cambiaTamanyo(viewAncho,viewAlto);
		dirty=true;
		invalidate();
    }
    
    /**
     * Solicita la recarga del mosaico desde internet si es necesario
     * <br>
     * Si estamos offline no hara nada.
     * Borra los tiles de la parte central del mosaico visible y resetea la cache
     */
    public void refresh(){
			handlerRecolocador.post(new Runnable(){
				@Override
				public void run() {  
					
					// This runs on the recolocador thread and expects iniciaMosaico to have set mr
					// and mc. The 4 tiles around the centre tile are deleted and then fetched
					// again.
					if(mr!=null&&mr.online){
						//TODO: comprobar si es mapero o no
				    	MapDownloaderInterface mapd = mr.getDownloader();
		
				    	int fromX = Math.max(0, rectPantallaZoom.left / PIX_IMAGE);
						int toX = Math.min(rectPantallaZoom.right / PIX_IMAGE, mc.numeroImagenesX - 1 );
						int fromY = Math.max(0, rectPantallaZoom.top / PIX_IMAGE);
						int toY = Math.min(mc.numeroImagenesY - 1,rectPantallaZoom.bottom / PIX_IMAGE );
		
						// resetea 4 elementos en la parte mas central del mosaico
						((Reseteable)mapd).deleteTiles(mr.urlSource,(fromX+toX)/2  ,(fromY+toY)/2 ,mc.nivelCapa,4);
						mapd.resetCache();
						dirty = true;
						MosaicView.this.toX=-1;// para que redibuje
						postInvalidate();
		
					}
				}
			});
    }

	@Override
	protected void onDraw(Canvas canvas) {

		if (dibujate == false ||mr == null) return;
		
		
		
		// Aplico la perspectiva respecto al centro de la vista
		if(perspectiva!=0){
			c.save();
			c.rotateX(perspectiva);
			c.applyToCanvas(canvas);
			c.restore();
			Matrix m = canvas.getMatrix();
			// Camera rotates about the canvas origin. Translating before and after by half the
			// view moves the tilt pivot to the view centre.
			m.preTranslate(-viewAncho_2,-viewAlto_2);
		    m.postTranslate(viewAncho_2, viewAlto_2);
		    canvas.setMatrix(m);
		}
	
		
		// gira el mapa
		if(rotar){
			// The pivot is lowered by diffM so the map turns around the off-centre position rather
			// than the view centre.
			canvas.rotate(-anguloRotacion,viewAncho_2,viewAlto_2 +diffM);
		}
		
		canvas.translate(xToMargenCuadroReal_2,yToMargenCuadroReal_2);
		
		// =====================================================
		
		synchronized (lock2) {
			
			if (dirty) { 
			
				MapDownloaderInterface mapd = mr.getDownloader();
				int fromX = Math.max(0, rectPantallaZoom.left / PIX_IMAGE);
				int toX = Math.min(rectPantallaZoom.right / PIX_IMAGE,
						mc.numeroImagenesX - 1);
				int fromY = Math.max(0, rectPantallaZoom.top / PIX_IMAGE);
				int toY = Math.min(mc.numeroImagenesY - 1,
						rectPantallaZoom.bottom / PIX_IMAGE);
			
				if(fromX != xIndex && fromY != yIndex){
					xIndex = fromX;
					yIndex = fromY;
				}
					  
				// cuando el rect de tiles cambia
				if(fromX!=this.fromX || fromY!=this.fromY || toX!=this.toX || toY!=this.toY){
					// anulo todas las descargas pendientes
					mapd.eliminaPendientes();
					// The count is capped at NUM_IMAGES, which is also the downloader cache size
					// set in setMaxDim.
					int tiles = Math.min(NUM_IMAGES, (toX-fromX+1) * (toY-fromY+1));
					
					res=ordena2( tiles,fromX,toX,fromY,toY);
					
					t = mapd.getTile(mc, res.tilesCache,res.num);
					
					this.toX=toX;
					this.toY=toY;
					this.fromX=fromX;
					this.fromY=fromY;
				}
			}
			  
			  //TODO: hacerlo con un pool y cacheado de elementos
			  
			  if(t.length>0){
			  for (int i=0; i< res.num; i++){
				  
				  Bitmap bmt;
				  // si tiene imagen dibujale
					if (t[i]!= null && t[i].image != null) {
						bmt = t[i].image;
					} else {
						// si no tiene pon el cargando
						bmt = cargando;
					}

					rectMapatemp.left = res.tilesCache[0][i] * PIX_IMAGE;
					rectMapatemp.right = rectMapatemp.left + PIX_IMAGE;
					rectMapatemp.top = res.tilesCache[1][i] * PIX_IMAGE;
					rectMapatemp.bottom = rectMapatemp.top + PIX_IMAGE;

					// solo se pinta la parte del tile visible en pantalla
					if (rectIntersection.setIntersect(rectMapatemp,	rectPantallaZoom)) {

						rectOrigen.set(rectIntersection);
						// The source is expressed in the tile's own pixels. The destination is
						// relative to the zoomed screen rect and is then scaled by zoom.
						rectOrigen.offset(-res.tilesCache[0][i]	* PIX_IMAGE, -res.tilesCache[1][i] * PIX_IMAGE);
						rectDestino.set(rectIntersection);
						rectDestino.offset(-rectPantallaZoom.left,-rectPantallaZoom.top);
						rectDestino.set((int) (rectDestino.left * zoom),(int) (rectDestino.top * zoom),(int) (rectDestino.right * zoom), (int) (rectDestino.bottom * zoom));
						canvas.drawBitmap(bmt, rectOrigen, rectDestino, null);
					}
					
			  }
			  }   
		}
		
		// Pintables draw in unzoomed map pixels, offset by the zoom rect origin. Each one is
		// called once per layer, for layers 0, 1 and 2, so all of layer 0 is drawn before any of
		// layer 1.
		canvas.scale(zoom, zoom);
		
		for(int i=0;i<3;i++){
			for (Pintable p : pintables) {
				p.pintate(canvas, i, rectPantallaZoom.left,rectPantallaZoom.top,anguloRotacion);
			}
		}
		
		dirty = false;
	}

	/**
	 * Obtiene los tiles a pintar, ordenados desde el centro hacia los bordes
	 * @param tot numero maximo de tiles
	 * @param fromX
	 * @param toX
	 * @param fromY
	 * @param toY
	 * @return el Ordenador con los indices ya rellenados
	 */
	private Ordenador ordena2(int tot, int fromX,int toX,int fromY,int toY){
		
		// dibuja desde el centro hasta los bordes en circulos concentricos
		// poniendo el indice y solo si cae dentro del cuadro
			
		int c=0;
		int xCen,yCen;
		
		// si hay que rotar usa la rotacion para decidir donde empezar
		// pero siempre se empieza por el medio
		if(rotar && diffM !=0){
	       	// When rotated and off-centre, the pivot moves diffM pixels along the rotation
	       	// direction. The result is then divided by PIX_IMAGE to give a tile index.
	       	xCen =(int) (xCentro + diffM * Math.sin(GRA_RAD* anguloRotacion))/PIX_IMAGE;
	       	yCen =(int) (yCentro - diffM * Math.cos(GRA_RAD*anguloRotacion))/PIX_IMAGE;
		}else{
			xCen = (toX+ fromX)/2;
	       	yCen = (toY+fromY)/2;
		}
	       
       	// This shifts the spiral, which starts at (4,4), so that it starts on the centre tile.
       	int incX=xCen-xVal[0];
       	int incY=yCen-yVal[0];
       	
		// The spiral covers only a 9x9 block, so tiles more than 4 cells from the centre are never
		// listed. Because tot never exceeds NUM_IMAGES, which is at most 64 (MAX_NUM_IMAGES), c
		// never runs past the cache arrays.
		for(int i=0;i<xVal.length;i++){

			int x = xVal[i]+incX;
			int y = yVal[i]+incY;

			
			if(x>=fromX && x<= toX &&  y>=fromY && y<= toY){
				
				tilesCache.tilesCache[0][c] = x;
				tilesCache.tilesCache[1][c] = y;
				c++;
				
				// si llego al final que salga
				if(c==tot) break;
			}
		}
		
		tilesCache.num=c;
		return tilesCache;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		
		// almacena los tamanyos para no tener que recalcular luego
		viewAncho = w;
		viewAlto = h;
		viewAncho_2 = w / 2;
		viewAlto_2 = h / 2;

		cambiaTamanyo(viewAncho,viewAlto);
		
		setPosicion();
		
		callBackSizeChange();
	}

	public void setLlamame(Call llamame) {
		this.llamame = llamame;
	}
	
	private void callBackSizeChange(){
		if (llamame!= null){
			llamame.alerta();
		}
	}
	
	/**
	 * Cambia el tamanyo del cuadro a pintar
	 * @param w
	 * @param h
	 */
	private void cambiaTamanyo(int w, int h){
		
		// calcula el cuadro mas grande para si aplica la rotacion no quede cortado
		if(perspectiva!=0){
			// Perspective uses a fixed square of 1536, or 2048 on screens with a longest side of
			// at least 800 px, so the tilted far edge stays covered.
			if(!xlarge && !medium){
				w=1536;
				h=1536;
			}else{
				w=2048;
				h=2048;
			}

		}else if(rotar){
			// calcula el tamanyo del mayor cuadro posible en ese punto
			// teoricamente es la diagonal
			int ll = (int) Math.sqrt((w*w)/4 + (h*h)/4+diffM*diffM + diffM*h) * 2;
			w=ll;
			h=ll;
				
		}else{
			// Without rotation or perspective, the angle is kept at 0 so ordena2 and the pintables
			// see no turn.
			anguloRotacion=0;
		}
		
		// el sistema de referencia es el margen superior izquierdo
		// para el real/zoom
		
		xToMargenCuadroReal  = w / 2;
		xToMargenCuadroZoom = xToMargenCuadroReal;
		
		yToMargenCuadroReal = h / 2;
		yToMargenCuadroZoom = yToMargenCuadroReal;

		rectPantalla.set(rectPantalla.left,rectPantalla.top,rectPantalla.left+w,rectPantalla.top+h);
		// The zoom rect is extended downward by diff so tiles cover the area below the off-centre
		// point.
		rectPantallaZoom.set(rectPantalla.left,rectPantalla.top,rectPantalla.right, rectPantalla.bottom + diff);
	
		
		// These move the enlarged square so it stays centred over the view. For example, a square
		// 932 wide on a view 480 wide gives -226.
		xToMargenCuadroReal_2 = -( 2* xToMargenCuadroReal - viewAncho) / 2;
		yToMargenCuadroReal_2 = -( 2* yToMargenCuadroReal - viewAlto) / 2;
		
		// forzar que se vuelva a hacer el recorte
		
		float tempZoom = zoom;

		zoom = 1;
		
		rectPantalla.offsetTo(xCentro - xToMargenCuadroReal, yCentro - diffM - yToMargenCuadroReal);
		rectPantallaZoom.offsetTo(xCentro - xToMargenCuadroZoom, yCentro - diff - yToMargenCuadroZoom);

		// Zoom was forced to 1 above. It is applied again only when it lies outside 0.9..1.1, so
		// any zoom within that band ends up as 1.
		if (tempZoom > 1.1f || tempZoom < 0.9f)
			setImageZoom(tempZoom, true);
	}
	/**
	 * Coloca el zoom del mosaico pues tambien hay que repintar todo
	 * 
	 * @param z
	 */
	public void setImageZoom(float z, boolean invalida) {

		diff = (int) (diffM / z);
		
		// The zoomed rect is shrunk on each side by (z-1)/(2z) of its size, which leaves it
		// width/z wide. For z=2 and width 1000, temp=0.25 and x=250, giving a 500 px rect. For
		// z=0.5, temp=-0.5 and the rect grows to 2000.
		float temp = (z-1f) / (2*z);
		int x = (int) (rectPantalla.width() * temp);
		int y = (int) (rectPantalla.height() * temp);
		rectPantallaZoom.set(rectPantalla.left + x, rectPantalla.top + y,
				rectPantalla.right - x, rectPantalla.bottom - y);
		  
		xToMargenCuadroZoom = rectPantallaZoom.width() / 2;
		yToMargenCuadroZoom = rectPantallaZoom.height() / 2;
		// despues
		rectPantallaZoom.set(rectPantalla.left + x, rectPantalla.top + y,
				rectPantalla.right - x, rectPantalla.bottom - y+ diff);

		zoom = z;
		paint.setStrokeWidth(3/z);
		centraMosaico(xCentro, yCentro);
  
		if (invalida) {
			dirty = true;
			invalidate();
		}
	}

	public void setRotacion(boolean rota){
		if(rota != rotar){
			this.rotar=rota;
			// forzar que se recalcule el tamanyo
			onSizeChanged(viewAncho,viewAlto,viewAncho,viewAlto);
			anguloRotacion=0;
		}
	}
	
	/**
	 * @param angulo angulo de rotacion en grados
	 */
	public void setAngulo(int angulo){
		
		if(rotar) this.anguloRotacion = angulo;
		irXY(xCentro, yCentro);
	}

	public void destruyeRecolocador(){
		if(recolocador!=null && recolocador.isAlive() && recolocador.getLooper()!=null){
			try {
				// Quitting the looper ends the recolocador thread; exceptions are ignored.
				recolocador.getLooper().quit();
			} catch (Exception e) {

			}
		}
	}
	
	// Reinicia las variables como si se iniciara de nuevo
	public void reciclaBitmaps(){
		// A toX of -1 never matches a computed range, so the next dirty draw requests all tiles
		// again.
		toX=toY=-1;// para que redibuje
		fromX=fromY=0;
		if(mr!=null){
			mr.getDownloader().resetCache();
		}
	}
	
	/**
	 * Anyade un pintable
	 * @param pintable
	 */
	public void addPintable(Pintable pintable) {
		pintables.add(pintable);
	}

	/**
	 * Quita un pintable
	 * @param p
	 */
	public void removePintable(Pintable p){
		pintables.remove(p);
	}
	
	/**
	 * Vacia los pintables
	 */
	public void resetPintables(){
		pintables.clear();
	}

	/**
	 * Vuelve a asignar el handler del recolocador al downloader del mapa
	 */
	public void retomaDownloaderHandler(){
		if(mr != null && mr.getDownloader()!=null)
			mr.getDownloader().setHandler(handlerRecolocador);
	}
	
}
