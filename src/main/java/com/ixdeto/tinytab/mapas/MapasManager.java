package com.ixdeto.tinytab.mapas;

import android.util.Log;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.utilidades.MapaReader;
import com.ixdeto.tinytab.utilidades.MapaReader.TIPO_MAPAS;
import com.ixdeto.tinytab.utilidades.MapasDBAdapter;
import com.ixdeto.tinytab.utilidades.TreeNode;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

public class MapasManager {
    private static final String TAG ="tinytab--"+ MapasManager.class.getSimpleName()+"-->";

	private Collator		 coll;       // localizated collator

	// filtros para ficheros
    public static FilenameFilter filterOtrk2=new FilenameFilter(){
    	public boolean accept(File dir, String name) {
    		// This match is case sensitive, unlike the extension checks below.
    		return name.endsWith("otrk2.xml");
    	
    	}
    };
    public static FileFilter filterDir = new FileFilter() {
        public boolean accept(File file) {
           return file.isDirectory();
        }
     };
     public static FileFilter filterDirRMAP = new FileFilter() {
	        public boolean accept(File file) {
	        String name = file.getName().toLowerCase();
	           return file.isDirectory() || name.endsWith(".rmap") || name.endsWith(".map");
	        }
	     };
    private boolean isInit=false;
    private TreeNode<MapaRaiz> mapasTree;
    private ArrayList<MapaRaiz> mapas;

    
    
    
    
    private static MapasManager instance;
	

    
    /** Constructor */
    private MapasManager(){
    }
    
    /**
     * metodo estatico para crear la instancia del manejador.
     * @return referencia al manejador de mapas
     */
    public static MapasManager getMapasManager(){
    	// A single shared instance is created on the first call.
    	if (instance==null)
    		instance=new MapasManager();
    	return instance;
    }

    /**
     * metodo para obtener el arbol de mapas leídos.
     * Si no existe el arbol de mapas, se inicializan los mapas
     * desde la base de datos
     * @return el arbol de mapas
     */
    public TreeNode<MapaRaiz> mapasTree() {
    	// A missing tree triggers a full reload from the database, which also replaces the map
    	// list.
    	if (mapasTree==null)
    		reiniciaMapasDesdeBaseDatos();
		return mapasTree;
	}


    /**
     * metodo para conocer si se inicializaron los mapas.
     * @return true si se inicializaron los mapas,
     * 		   false en caso contrario
     */
    public boolean isInit() {
		return isInit;
	}

    /**
     * Devuelve los mapas existentes en el manejador o, si aun no
     * se han cargado, los lee de la base de datos.
     * 
     * @return ArrayList con los mapas detectados
     */
	public ArrayList<MapaRaiz> mapas() {
    	// The list is replaced by a reload from the database only when it has never been built.
    	if (mapas==null) return reiniciaMapasDesdeBaseDatos();
		return mapas;
	}

	
	/**
	 * Lee los metadatos de los mapas almacenados en la base de datos
	 * 
	 * @return ArrayList con los mapas detectados
	 */
    public synchronized ArrayList<MapaRaiz> reiniciaMapasDesdeBaseDatos(){
    	MapasDBAdapter db = MapasDBAdapter.getMapasDBAdapter();
    	coll=Collator.getInstance();
    	coll.setStrength(Collator.PRIMARY);
    	coll.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
    	// isInit stays false until the list and the tree are both rebuilt.
    	isInit=false;
    	mapas=new ArrayList<MapaRaiz>();

    	try{
    		db.open();
    		
    		db.getAllMapas(mapas);

    		//inicializa los objetos MapaRaiz
    		for (MapaRaiz m:mapas){
    			m.initTranslator(false);
    		}
    		
    		db.close();
    	}catch (Exception e) {
    		Log.e(TAG,"error leyendo mapas db.sqlite");
    	}

    	ordenaMapas();
    	reconstruyeArbol(db);
    	MapaUrlManager2.getMapaUrlManager2().getMapas();
    	isInit=true;

    	return mapas;
    }
	
    /**
     * lee los mapas del directorio de mapas almacenado en AppStatus.
     *
     * @return reporte con los problemas en el proceso, como errores 
     * 			de lectura o datums no soportados
     */
	public synchronized Report reiniciaMapasDesdeDirectorioMapas() throws Exception{
		Report rep=new Report();

		AppStatus status = AppStatus.getInstance();

		
		isInit=false;
		mapas=new ArrayList<MapaRaiz>();


		coll=Collator.getInstance();
		coll.setStrength(Collator.PRIMARY);
		coll.setDecomposition(Collator.CANONICAL_DECOMPOSITION);

		MapasDBAdapter db = MapasDBAdapter.getMapasDBAdapter();
		HashSet<String> inactivos=new HashSet<String>(0);
		try{
    		db.open();
    		// leo los dir inactivos
    		inactivos=db.getDirInactivos();
    		
    		File dir = new File(status.directorioMapas);
    		if (dir!=null && dir.exists() && dir.isDirectory()){
    			try{
    				extraeMapasDirectorio(mapas, dir, inactivos, true, rep);
    			}catch (Error e) {
    				Log.e(TAG, "error fatal");
    			}
    		}
    		
    		//agrega el mapa en blanco si procede
    		if (status.mapaBlanco){
    	    	MapaRaiz mr =MapaUrlManager2.getMapaUrlManager2().mapaUrlBuilder(
    	        		status.getString(R.string.mapa_blanco_), 0, null, null, 0, 20, MapaUrlManager2.MAP_TYPE.MERCATORESFERICA);
    			mr.calVersion="3.5";
    			mr.online=false;
    			mr.dirMap=status.directorioMapas;
    			mapas.add(mr);
    		}

    		// The table is emptied and refilled, so each map's id matches its row in the new list.
    		db.removeAllMap();
    		for (MapaRaiz mapa: mapas){
    			mapa.id=db.insertMap(mapa);
    		}
    		
    		db.close();
    	}catch (Exception e) {
    		Log.e(TAG,"error leyendo mapas db.sqlite");
    	}
		
		ordenaMapas();
		reconstruyeArbol(db);
		
    	isInit=true;

		return rep;
	}//end reiniciaMapasDesdeDirectorioMapas


	private void reconstruyeArbol(MapasDBAdapter db) {
		//construye arbol de mapas
		String dirmaps=AppStatus.getInstance().directorioMapas;
    	mapasTree=new TreeNode<MapaRaiz>(null, new ArrayList<TreeNode<MapaRaiz>>(), "raiz", null, dirmaps);
    	HashSet<String> inactivos=new HashSet<String>(0);
    	try{
    		db.open();
    		//leo los dir inactivos
    		inactivos=db.getDirInactivos();
    		db.close();
    	}catch (Exception e) {
    		Log.e(TAG,"error leyendo mapas db.sqlite");
    	}
    	try{
    		creaEstructuraArbol(mapasTree, new File(dirmaps), 0, inactivos);
    	}catch (Error e) {
			Log.e(TAG, "arbol demasiodo profundo");
		}
		reconstruyeArbol(mapasTree);
	}

	

	

	/**
	 * reconstruye el arbol existente partiendo del <code>mapasTree</code>
	 * con los mapas almacenados en la lista <code>mapas</code>
	 *
	 * @param root nodo raiz sobre el que se reconstruira el arbol
	 */
	private void reconstruyeArbol(TreeNode<MapaRaiz> root) {
    	String dirmaps=AppStatus.getInstance().directorioMapas;
		for (MapaRaiz mr:mapas){
			// Only maps whose directory lies under this node's directory are reinserted.
			if (!mr.dirMap.startsWith(root.getDir())) continue;
			
			//creo el nodo de registro
			TreeNode<MapaRaiz> tnr2=new TreeNode<MapaRaiz>(null, new ArrayList<TreeNode<MapaRaiz>>(0), mr.mapName, mr , mr.dirMap);

			// obtengo las carpetas intermedias
		    String temp =new String(mr.dirMap);
		    temp=temp.replace(dirmaps, "");
		    // Whatever remains after removing the maps folder prefix is split into folder names.
		    // The last component names the map itself, so only the folders before it are walked.
		    // For a remainder of a/b/x only a and b are visited.
		    String[] dirs=temp.split(File.separator);
			// sitúo el subArbol en el nodo padre
		    TreeNode<MapaRaiz> tempNode=mapasTree;
			
		    
			for (int i =0;i<dirs.length-1;i++){
				Iterator<TreeNode<MapaRaiz>> hijos=tempNode.getHijos().iterator();
				boolean encontrado=false;
				while (hijos.hasNext()){
					TreeNode<MapaRaiz> next=hijos.next();
					if (next.getName().equals(dirs[i])){
						tempNode=next;
						encontrado=true;
						break;
					}
				}//end for sobre hijos
				// A folder with no matching child yet gets an intermediate node here, so a map can
				// be placed even if creaEstructuraArbol did not list its folder.
				if (!encontrado){
					TreeNode<MapaRaiz> tn= new TreeNode<MapaRaiz>(tempNode, new ArrayList<TreeNode<MapaRaiz>>(),  dirs[i], null, 
							tempNode.getDir()+File.separator+dirs[i] );
					tempNode.getHijos().add(tn);
					tempNode=tn;
				}
			}//end for sobre componentes del dir del mapa

			// un mapa que ya cuelga de este nodo no se vuelve a agregar
			boolean repetido=false;
			for (TreeNode<MapaRaiz> h:tempNode.getHijos()){
				if (h.getData()!=null && mr.dirMap.equals(h.getData().dirMap)){
					repetido=true;
					break;
				}
			}
			if (repetido) continue;

			//agrego el mapa (hoja) bajo el ultimo nodo
			tnr2.setPadre(tempNode);
			tnr2.setNivel(tempNode.getNivel()+1);
			// A map leaf takes the inactive state of the folder it hangs from.
			tnr2.setInactivo(tempNode.isInactivo());
			tempNode.getHijos().add(tnr2);
		
		}//end for sobre mapas
	}//end reconstruyeArbol

    /**
     * ordena la lista de los mapas
     */
	synchronized private void  ordenaMapas(){
		if (mapas!=null){
			Collections.sort(mapas, new Comparator<MapaRaiz>() {
				public int compare(MapaRaiz object1, MapaRaiz object2) {
					// Maps without a name compare equal to any other map and keep their relative
					// order, because the sort is stable.
					if (object1==null || object2==null || object1.mapName==null || object2.mapName==null)
						return 0;
					// The order is plain lowercase String order, not the collator's order.
					return object1.mapName.toLowerCase().compareTo(object2.mapName.toLowerCase());
    			}
			});
		}
	}//end ordenaMapas


	/**
	 * rellena la estructura de árbol con todos los mapas que cuelguen de root
	 * 
	 * @param nodo nodo sobre el que colgar el arbol de mapas
	 * @param root directorio de los mapas
	 * @param nivel nivel de profundidad
	 * @param inactivos HashSet con los path de los dir de mapas inactivos
	 */
	private void creaEstructuraArbol(TreeNode<MapaRaiz> nodo, File root, int nivel, HashSet<String> inactivos){
		// A node that holds a map is a leaf and is not expanded.
		if (nodo.getData()!=null) return;
		File[] files = root.listFiles(filterDir);
		if (files==null) return;
		for (File f:files){ 
			// si es un mapa, ignoro el dir
			if (MapaReader.TIPO_MAPAS.NO_MAP != isMap(f))
    			continue;
			String path=f.getAbsolutePath();
			TreeNode<MapaRaiz> tnr2=new TreeNode<MapaRaiz>(nodo, new ArrayList<TreeNode<MapaRaiz>>(), f.getName(), null, path );
			tnr2.setPadre(nodo);
			tnr2.setNivel(nivel);
			nodo.getHijos().add(tnr2);
			//compruebo si el nodo está inactivo
			if (inactivos.contains(path) || nodo.isInactivo())
				tnr2.setInactivo(true);
			//lo extraigo sus hijos
			creaEstructuraArbol(tnr2, f,  nivel+1, inactivos);
		} // end for de recorrido de files

	}//end creaEstructuraArbol

	/**
	 * Desactiva un nodo del arbol de mapas y todos sus hijos, quitando
	 * los mapas que cuelgan de el.
	 * 
	 * @param nodo  nodo a partir del cual desactivar el contenido
	 * @param primera si es true, guarda ademas el directorio del nodo
	 * 				como inactivo en la base de datos
	 *                
	 */
	public synchronized void desactivaNodo (TreeNode<MapaRaiz> nodo, boolean primera){
		if (nodo==null ) 
			return;
		nodo.setInactivo(true);

		//si la primera pasada guarda el dir en el directorio de inactivos
		if (primera ){
			MapasDBAdapter db = MapasDBAdapter.getMapasDBAdapter();
			try{
				db.open();
				//inserto en la db
				db.anyadeDirInactivo(nodo.getDir());
				db.close();
			}catch (Exception e) {
				Log.e(TAG,"error leyendo mapas db.sqlite");
			}
		}
		//miro los hijos
		ArrayList<TreeNode<MapaRaiz>> aBorrar= new ArrayList<TreeNode<MapaRaiz>>();
		for (TreeNode<MapaRaiz> nodo2 : nodo.getHijos()){
			
			// Only the first call saves the directory as inactive. Descendants are only marked in
			// memory, because a rebuild passes an ancestor's inactive state down to its children.
			desactivaNodo (nodo2,  false);
			if (nodo2.getData()!=null){
				mapas.remove(nodo2.getData());
				aBorrar.add(nodo2);
			}
		}
		// Leaves are collected during the loop and removed afterwards, so the list being iterated
		// is not changed. The same maps are also dropped from the mapas list.
		nodo.getHijos().removeAll(aBorrar);
	}//end desactivaNodo

	/**
	 * Activa un nodo del arbol de mapas a partir de su path.
	 * 
	 * @param nodo directorio sobre el que se quiere activar los mapas
	 */
	public synchronized void activaNodo (TreeNode<MapaRaiz> nodo){
		if (nodo==null)
			return;
		// While this runs, isInit is false, so the position queries return empty results or null.
		isInit=false;
		MapasDBAdapter db = MapasDBAdapter.getMapasDBAdapter();
		nodo.setInactivo(false);
		HashSet<String> inactivos=new HashSet<String>(0);
		try{
			db.open();
			db.eliminaDirInactivo(nodo.getDir());
			inactivos=db.getDirInactivos();
			db.close();
		}catch (Exception e) {
			Log.e(TAG,"error leyendo mapas db.sqlite");
		}

		activaHijos(nodo, inactivos);

		coll=Collator.getInstance();
		coll.setStrength(Collator.PRIMARY);
		coll.setDecomposition(Collator.CANONICAL_DECOMPOSITION);

		//crea nuevos mapas a partir del dir seleccionado
		File dir = new File(nodo.getDir());
		if (dir!=null && dir.exists() && dir.isDirectory()){
			ArrayList<MapaRaiz> res=new ArrayList<MapaRaiz>();
			// Maps in this directory and its subdirectories are read, since the recursive flag is
			// true. Subdirectories still saved as inactive are skipped.
			extraeMapasDirectorio(res, dir, inactivos, true, new Report() );
			mapas.addAll(res);
			try{
				db.open();
				// no borro ni edito mapas
				for (MapaRaiz mapa: res){
					mapa.id=db.insertMap(mapa);
				}
				db.close();
			}catch (Exception e) {
				Log.e(TAG,"error leyendo mapas db.sqlite");
			}
		}


		ordenaMapas();
		//reconstruye arbol a partir del nodo
		reconstruyeArbol(nodo);
    	isInit=true;
	}//end activaNodo

	/**
	 * marca como activos los subdirectorios de un nodo, salvo los guardados como inactivos
	 */
	private void activaHijos(TreeNode<MapaRaiz> nodo, HashSet<String> inactivos){
		for (TreeNode<MapaRaiz> h : nodo.getHijos()){
			if (h.getData()!=null || inactivos.contains(h.getDir()))
				continue;
			h.setInactivo(false);
			activaHijos(h, inactivos);
		}
	}


	/**
	 * Determina el tipo de mapa a partir de su extensión.
	 * 
	 * @param f directorio o fichero sospechoso de contener un mapa
	 * @return TIPO_MAPAS con el tipo de mapa 
	 * ({@link com.ixdeto.tinytab.utilidades.MapaReader.TIPO_MAPAS TIPO_MAPAS})
	 */
	private TIPO_MAPAS isMap(File f){
		TIPO_MAPAS mapas;
		if (f.isDirectory()){
			File[] files = f.listFiles(filterOtrk2);
			if (files!=null && files.length>0)
				mapas=TIPO_MAPAS.OTRK;
			else
				mapas=TIPO_MAPAS.NO_MAP;
		}else{
			String name = f.getName().toLowerCase();
			if (name.endsWith(".rmap")){
				mapas=TIPO_MAPAS.RMAP;
			}else if (name.endsWith(".map")){
				mapas=TIPO_MAPAS.MAP;
			}else{
				mapas=TIPO_MAPAS.NO_MAP;
			}
		}
		return mapas;
	}//end isMap

	/**
	 * Extrae todos los mapas de un directorio recursivamente en caso necesario.
	 * Coloca los mapas encontrados dentro de <code>res</code>  y los
	 * errores en <code>rep</code>
	 */
	private void  extraeMapasDirectorio(ArrayList<MapaRaiz> res,  File dir, HashSet<String> inactivos, boolean recursivo, Report rep){
		// An inactive directory is skipped along with everything below it.
		if (dir==null || !dir.isDirectory() || inactivos.contains(dir.getAbsolutePath()))
			return;
		File[] children = dir.listFiles();
		int cont= children!=null?children.length:0;
		for (int j=0;j<cont;j++){
			MapaRaiz mc=null;
			TIPO_MAPAS ret = isMap(children[j]);
			if (TIPO_MAPAS.NO_MAP == ret ){
				if (recursivo && children[j].isDirectory())
					extraeMapasDirectorio(res, children[j], inactivos, true, rep);
			}else{
				try {
					if (TIPO_MAPAS.OTRK == ret){
						// For a map directory, the first file ending in otrk2.xml is read.
						mc=MapaReader.extrae( children[j].listFiles(filterOtrk2)[0], TIPO_MAPAS.OTRK);
					}else{
						mc=MapaReader.extrae( children[j], ret);
					}
				} catch (Throwable e) {
					String msg = e.getMessage();
					// Errors whose message starts with "datum" are grouped by the text after the
					// first colon, each value recorded once. Any other failure records the path of
					// the file.
					if (msg!=null && msg.startsWith("datum")){
						String dat= e.getMessage().split(":")[1];
						if (!rep.datumsMal.contains(dat))
							rep.datumsMal.add(dat);
					}else{
						rep.errores.add(children[j].getAbsolutePath());
					}
					Writer        result     = new StringWriter();
					PrintWriter   printWriter = new PrintWriter(result);
					e.printStackTrace(printWriter);
					Log.e(TAG, "error leyendo mapa:"+children[j]+"\n"+result.toString());
					try {
						result.close();
					} catch (IOException e1) {}
				}
			}
			// Maps with no layers are discarded. initTranslator runs only on maps that are kept.
			if (mc!=null && mc.capasMapa!=null && mc.capasMapa.length>0){
				res.add(mc);
				mc.initTranslator(false);
			}
		}//end for de recorrido
	}




    /** 
     * Retrieve maps located at position (longitude, latitude)
     * @param longitude Longitude in decimal degree units
     * @param latitude Latitude in decimal degree units
     * @return ArrayList with all map found at position (longitude, latitude)
     */
    public ArrayList<MapaRaiz> mapasAqui(double longitude, double latitude){
    	ArrayList<MapaRaiz> result= new ArrayList<MapaRaiz>();
        if (!isInit){
        	return result;
        }

        for (MapaRaiz mapa : mapas){
            if (mapa.capasMapa[0].dentroMapa(latitude, longitude)){
                result.add(mapa);
            }
        }
        return result;
    }

    /** 
     * Retrieve maps located at position (longitude, latitude), except mapa
     * @param longitude Longitude in decimal degree units
     * @param latitude Latitude in decimal degree units
     * @return ArrayList with all map found at position (longitude, latitude)
     * 		   except mapa
     */
    public ArrayList<MapaRaiz> mapasAquiNoActual(double longitude, double latitude, MapaRaiz mapa){
    	ArrayList<MapaRaiz> result=  mapasAqui(longitude, latitude);
    	if (result.contains(mapa))
    		result.remove(mapa);
    	return result;
    }


    /** 
     * Retrieve maps with a layer level closest to level at position (longitude, latitude), 
     * except origMapa
     * @param longitude Longitude in decimal degree units
     * @param latitude Latitude in decimal degree units
     * @param level wanted layer level
     * @return ArrayList with the best maps found at position (longitude, latitude)
     * 		   except origMapa
     */
    public ArrayList<MapaRaiz> mejorMapaAquiNoActual(double longitude, double latitude, MapaRaiz origMapa, int level){
    	ArrayList<MapaRaiz> result0=  mapasAquiNoActual(longitude, latitude,origMapa);
    	ArrayList<MapaRaiz> result=new ArrayList<MapaRaiz>();
    	int dif, mejorNivel=Integer.MAX_VALUE;
    	for (MapaRaiz m:result0){
    		for (Mapa mp:m.capasMapa){
    			// The absolute level of a layer is capaInicio plus nivelCapa. With capaInicio 10,
    			// nivelCapa 3 and level 15, dif is 2.
    			dif=Math.abs(level-(m.capaInicio+mp.nivelCapa));
    			// Ties on distance are kept together. A closer layer clears the earlier results.
    			if (dif<=mejorNivel){
    				if (mp.dentroMapa(latitude, longitude)){
    					if (dif==mejorNivel)
    						result.add(m);
    					else{
    						mejorNivel=dif;
    						result.clear();
    						result.add(m);
    					}
    				}//end if dentroMapa
    			}
    		}

    	}

    	return result;
    }//end mejorMapaAquiNoActual

    /** 
     * Retrieve map located at path pathMapa
     * @param pathMapa name or directory path of the map
     * @return the map located at path pathMapa
     */
    public MapaRaiz mapaAqui(String pathMapa){
        if (!isInit){
        	return null;
        }
        //mira a ver si el path o el nombre coinciden
        int size=mapas.size();
        for (int i=0; i<size;i++)
        	if (0==coll.compare(mapas.get(i).dirMap, pathMapa) || 0==coll.compare(mapas.get(i).mapName, pathMapa)  )
                return mapas.get(i);
        return null;
    }//end mapaAqui

    /** 
     * Retrieve the map with the best scale at the position (longitude, latitude)
     * @param longitude Longitude in decimal degree units
     * @param latitude Latitude in decimal degree units
     * @return the map whose last layer has the smallest scale at position
     * 		   (longitude, latitude), or null
     */
    public MapaRaiz mapaAquiMejor(double longitude, double latitude){
    	MapaRaiz result=null;
    	double cent = Double.MAX_VALUE;
        if (!isInit){
        	return result;
        }

        for (MapaRaiz mapa : mapas){
        	// capasMapa is indexed directly. Maps read from disk always have at least one layer.
        	final int maxCapa=mapa.capasMapa.length-1;
            if (mapa.capasMapa[maxCapa].dentroMapa(latitude, longitude)){
            	// The strict comparison means that, among equal scales, the first map in sorted
            	// order wins.
            	if (mapa.capasMapa[maxCapa].getEscala()<cent){
            		cent=mapa.capasMapa[maxCapa].getEscala();
            		result = mapa;
            	}
            }
        }
        return result;
    }//end mapaAquiMejor

    /** 
     * Retrieve level maps greater than the current level and located 
     * at the position (longitude, latitude)
     * @param longitude Longitude in decimal degree units
     * @param latitude Latitude in decimal degree units
     * @return ArrayList with all map found at position (longitude, latitude)
     *         except mapa
     */
    public ArrayList<MapaRaiz> mapaAquiCapasNoActualDown(double longitude, double latitude, MapaRaiz actual){
        ArrayList<MapaRaiz> result= new ArrayList<MapaRaiz>();
        int cent = Integer.MAX_VALUE;
        // actual is dereferenced before the isInit check, so it must not be null.
        final int maxLevelActual=actual.capasMapa.length-1;
        if (!isInit){
            return result;
        }
        for (MapaRaiz mapa : mapas){
        	final int maxCapa=mapa.capasMapa.length-1;
            //si tiene capas y la última capa del mapa esta en un nivel superior
            //uso el mapa
        	//si no es el mismo
        	//si el mapa esta en la misma posicion
            if ( mapa.tieneCapas
            		&& mapa.capaInicio + mapa.capasMapa[maxCapa].nivelCapa > actual.capaInicio+actual.capasMapa[maxLevelActual].nivelCapa
            		&& mapa!=actual
            		&& mapa.capasMapa[0].dentroMapa(latitude, longitude)){
            	// obteniendo el nivel optimo
            	for (Mapa m:mapa.capasMapa)
            		if (  (mapa.capaInicio + m.nivelCapa) > (actual.capaInicio+actual.capasMapa[maxLevelActual].nivelCapa ) ){
            			// The lowest absolute level above the current map's top layer is kept.
            			// With an actual top level of 9 and candidate layers at 10 and 12, level
            			// 10 wins.
            			if (	 m.nivelCapa + mapa.capaInicio <= cent
            				 && m.dentroMapa(latitude, longitude)){
            				if ( mapa.capaInicio + m.nivelCapa == cent)
                                result.add(mapa);
            				else
            				{
            					result.clear();
            					result.add(mapa);
            					cent= mapa.capaInicio + m.nivelCapa;
            				}
            			}
            		}//end for capas
            }
        }
        return result;
    }//end mapaAquiCapasNoActualDown

    /** 
     * Retrieve level maps less than the current level and located at the position (longitude, latitude)
     * @param longitude Longitude in decimal degree units
     * @param latitude Latitude in decimal degree units
     * @return ArrayList with all map found at position (longitude, latitude)
     * 		   except mapa
     */
    public ArrayList<MapaRaiz> mapaAquiCapasNoActualUp(double longitude, double latitude, MapaRaiz actual){
    	ArrayList<MapaRaiz> result= new ArrayList<MapaRaiz>();
    	// Starting at 0 means layers whose absolute level is below 0 are never chosen.
    	int cent = 0;
        if (!isInit){
        	return result;
        }
        for (MapaRaiz mapa : mapas){
            //si tiene capas y la primera capa esta en un nivel inferior
            //uso el mapa
            //si no es el mismo
        	if (	 mapa.tieneCapas
        			 && mapa.capaInicio + mapa.capasMapa[0].nivelCapa < (actual.capaInicio + actual.capasMapa[0].nivelCapa)  
        			 && mapa!=actual
        			 && mapa.capasMapa[0].dentroMapa(latitude, longitude)){
        		// obteniendo el nivel optimo
        		for (Mapa m:mapa.capasMapa)
        			if (	 mapa.capaInicio + m.nivelCapa < ( actual.capaInicio + actual.capasMapa[0].nivelCapa )
        					&& mapa.capaInicio + m.nivelCapa >= cent
        					&& m.dentroMapa(latitude, longitude)){
        				// The highest absolute level below the current map's first layer is kept.
        				// Ties add the map without clearing.
        				if ( mapa.capaInicio + m.nivelCapa == cent)
        					result.add(mapa);
        				else{
        					result.clear();
        					result.add(mapa);
        					cent= mapa.capaInicio + m.nivelCapa;
        				}//end else
        			}//end if nivel map está dentro de los limites
        	} //end if
        } //end for

        return result;
    } //end mapaAquiCapasNoActualUp

    public static class Report{
	    public ArrayList<String> errores= new ArrayList<String>();
	    public ArrayList<String> datumsMal= new ArrayList<String>();
    }

}//end MapasManager
