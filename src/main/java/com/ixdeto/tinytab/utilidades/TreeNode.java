package com.ixdeto.tinytab.utilidades;

import java.util.ArrayList;

/**
 * A node of the map folder tree. A folder node has no data; a map node (leaf) carries its map.
 * The children list is kept as given, so callers add to it through getHijos().
 */
public class TreeNode<T> {

	private TreeNode<T> padre;
	private ArrayList<TreeNode<T>> hijos;
	private String name;
	private T data;
	private String dir;
	private int nivel;
	private boolean inactivo;
	private int tag;

	/**
	 * The level is one more than the parent's; a node without parent (the root, which is not
	 * shown) is level -1, so its children start at 0.
	 */
	public TreeNode(TreeNode<T> padre, ArrayList<TreeNode<T>> hijos, String name, T data, String dir) {
		this.padre = padre;
		this.hijos = hijos;
		this.name = name;
		this.data = data;
		this.dir = dir;
		this.nivel = padre == null ? -1 : padre.getNivel() + 1;
	}

	public ArrayList<TreeNode<T>> getHijos() {
		return hijos;
	}

	public TreeNode<T> getPadre() {
		return padre;
	}

	public void setPadre(TreeNode<T> padre) {
		this.padre = padre;
	}

	public String getName() {
		return name;
	}

	public String getDir() {
		return dir;
	}

	public T getData() {
		return data;
	}

	public int getNivel() {
		return nivel;
	}

	public void setNivel(int nivel) {
		this.nivel = nivel;
	}

	public boolean isInactivo() {
		return inactivo;
	}

	public void setInactivo(boolean inactivo) {
		this.inactivo = inactivo;
	}

	/**
	 * The index of the node's button in the map selector.
	 */
	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}
}
