/*
 * Holds the decoded content of one invoice as string-keyed maps, with one field per table-like
 * key. mapFTXCI00F is a single map, arrayFTXCF00F is a flat list of maps, and every other field is
 * a list of lists of maps. The class has no logic of its own. Getters return the stored reference
 * itself, and setters replace it by plain assignment, so callers that change a returned list
 * change this object. The list-of-lists fields start as empty lists, so callers can add to them at
 * once. mapFTXCI00F and arrayFTXCF00F start as null until their setters are called.
 */
package it.smi.adex.utils.receivedElectronicInvoicesManagement;

import java.util.ArrayList;
import java.util.Map;

public class DecriptedInvoice {
	
	/**
	 * Null until setMapFTXCI00F is called. Unlike the other fields it holds a single map, not a
	 * list.
	 */
	private Map<String,String> mapFTXCI00F;
	/**
	 * Also null by default. It has one level of list, where the fields below have two.
	 */
	private ArrayList<Map<String,String>> arrayFTXCF00F;
	/**
	 * Outer list of inner lists of maps. The shown code does not fix what each nesting level
	 * stands for.
	 */
	private ArrayList<ArrayList<Map<String,String>>> listFTXCV00F = new ArrayList<ArrayList<Map<String,String>>>();
	private ArrayList<ArrayList<Map<String,String>>> listFTXCS00F = new ArrayList<ArrayList<Map<String,String>>>();
	private ArrayList<ArrayList<Map<String,String>>> listFTXCK00F = new ArrayList<ArrayList<Map<String,String>>>();
	private ArrayList<ArrayList<Map<String,String>>> listFTXCO00F = new ArrayList<ArrayList<Map<String,String>>>();
	private ArrayList<ArrayList<Map<String,String>>> listFTXCT00F = new ArrayList<ArrayList<Map<String,String>>>();
	private ArrayList<ArrayList<Map<String,String>>> listFTXCZ00F = new ArrayList<ArrayList<Map<String,String>>>();
	private ArrayList<ArrayList<Map<String,String>>> listFTXCD00F = new ArrayList<ArrayList<Map<String,String>>>();
	private ArrayList<ArrayList<Map<String,String>>> listFTXCG00F = new ArrayList<ArrayList<Map<String,String>>>();
	private ArrayList<ArrayList<Map<String,String>>> listFTXCA00F = new ArrayList<ArrayList<Map<String,String>>>();
	private ArrayList<ArrayList<Map<String,String>>> listFTXCB00F = new ArrayList<ArrayList<Map<String,String>>>();
	private ArrayList<ArrayList<Map<String,String>>> listFTXCL00F = new ArrayList<ArrayList<Map<String,String>>>();
	private ArrayList<ArrayList<Map<String,String>>> listFTXCR00F = new ArrayList<ArrayList<Map<String,String>>>();
	private ArrayList<ArrayList<Map<String,String>>> listFTXCJ00F = new ArrayList<ArrayList<Map<String,String>>>();
	private ArrayList<ArrayList<Map<String,String>>> listFTXCQ00F = new ArrayList<ArrayList<Map<String,String>>>();
	private ArrayList<ArrayList<Map<String,String>>> listFTXCM00F = new ArrayList<ArrayList<Map<String,String>>>();
	/**
	 * The only field whose maps take Object values, so entries here may hold non-String data. Its
	 * getter and setter use the matching type.
	 */
	private ArrayList<ArrayList<Map<String,Object>>> listFTXCU00F = new ArrayList<ArrayList<Map<String,Object>>>();
	private ArrayList<ArrayList<Map<String,String>>> listFTXCY00F = new ArrayList<ArrayList<Map<String,String>>>();

	/**
	 * Returns the live list, not a copy. Adding to it adds to this invoice.
	 */
	public ArrayList<ArrayList<Map<String, Object>>> getListFTXCU00F() {
		return listFTXCU00F;
	}

	/**
	 * Passing null replaces the initial empty list, and the getter then returns null.
	 */
	public void setListFTXCU00F(ArrayList<ArrayList<Map<String, Object>>> listFTXCU00F) {
		this.listFTXCU00F = listFTXCU00F;
	}

	public ArrayList<ArrayList<Map<String, String>>> getListFTXCM00F() {
		return listFTXCM00F;
	}

	/**
	 * Stores the caller's list itself. Later changes made through either reference are visible to
	 * both.
	 */
	public void setListFTXCM00F(ArrayList<ArrayList<Map<String, String>>> listFTXCM00F) {
		this.listFTXCM00F = listFTXCM00F;
	}

	public ArrayList<ArrayList<Map<String, String>>> getListFTXCQ00F() {
		return listFTXCQ00F;
	}

	public void setListFTXCQ00F(ArrayList<ArrayList<Map<String, String>>> listFTXCQ00F) {
		this.listFTXCQ00F = listFTXCQ00F;
	}

	public ArrayList<ArrayList<Map<String, String>>> getListFTXCJ00F() {
		return listFTXCJ00F;
	}

	public void setListFTXCJ00F(ArrayList<ArrayList<Map<String, String>>> listFTXCJ00F) {
		this.listFTXCJ00F = listFTXCJ00F;
	}

	public ArrayList<ArrayList<Map<String, String>>> getListFTXCR00F() {
		return listFTXCR00F;
	}

	public void setListFTXCR00F(ArrayList<ArrayList<Map<String, String>>> listFTXCR00F) {
		this.listFTXCR00F = listFTXCR00F;
	}

	public ArrayList<ArrayList<Map<String, String>>> getListFTXCL00F() {
		return listFTXCL00F;
	}

	public void setListFTXCL00F(ArrayList<ArrayList<Map<String, String>>> listFTXCL00F) {
		this.listFTXCL00F = listFTXCL00F;
	}

	/**
	 * Like every list-of-lists getter here, this returns a non-null empty list unless a setter has
	 * stored null.
	 */
	public ArrayList<ArrayList<Map<String, String>>> getListFTXCB00F() {
		return listFTXCB00F;
	}

	public void setListFTXCB00F(ArrayList<ArrayList<Map<String, String>>> listFTXCB00F) {
		this.listFTXCB00F = listFTXCB00F;
	}

	public ArrayList<ArrayList<Map<String, String>>> getListFTXCA00F() {
		return listFTXCA00F;
	}

	public void setListFTXCA00F(ArrayList<ArrayList<Map<String, String>>> listFTXCA00F) {
		this.listFTXCA00F = listFTXCA00F;
	}

	public ArrayList<ArrayList<Map<String, String>>> getListFTXCG00F() {
		return listFTXCG00F;
	}

	public void setListFTXCG00F(ArrayList<ArrayList<Map<String, String>>> listFTXCG00F) {
		this.listFTXCG00F = listFTXCG00F;
	}

	public ArrayList<ArrayList<Map<String, String>>> getListFTXCD00F() {
		return listFTXCD00F;
	}

	public void setListFTXCD00F(ArrayList<ArrayList<Map<String, String>>> listFTXCD00F) {
		this.listFTXCD00F = listFTXCD00F;
	}

	public ArrayList<ArrayList<Map<String, String>>> getListFTXCZ00F() {
		return listFTXCZ00F;
	}

	public void setListFTXCZ00F(ArrayList<ArrayList<Map<String, String>>> listFTXCZ00F) {
		this.listFTXCZ00F = listFTXCZ00F;
	}

	public ArrayList<ArrayList<Map<String, String>>> getListFTXCT00F() {
		return listFTXCT00F;
	}

	public void setListFTXCT00F(ArrayList<ArrayList<Map<String, String>>> listFTXCT00F) {
		this.listFTXCT00F = listFTXCT00F;
	}

	public ArrayList<ArrayList<Map<String, String>>> getListFTXCO00F() {
		return listFTXCO00F;
	}

	public void setListFTXCO00F(ArrayList<ArrayList<Map<String, String>>> listFTXCO00F) {
		this.listFTXCO00F = listFTXCO00F;
	}

	public ArrayList<ArrayList<Map<String, String>>> getListFTXCK00F() {
		return listFTXCK00F;
	}

	public void setListFTXCK00F(ArrayList<ArrayList<Map<String, String>>> listFTXCK00F) {
		this.listFTXCK00F = listFTXCK00F;
	}

	public ArrayList<ArrayList<Map<String, String>>> getListFTXCS00F() {
		return listFTXCS00F;
	}

	public void setListFTXCS00F(ArrayList<ArrayList<Map<String, String>>> listFTXCS00F) {
		this.listFTXCS00F = listFTXCS00F;
	}

	public ArrayList<ArrayList<Map<String, String>>> getListFTXCV00F() {
		return listFTXCV00F;
	}

	public void setListFTXCV00F(ArrayList<ArrayList<Map<String, String>>> listFTXCV00F) {
		this.listFTXCV00F = listFTXCV00F;
	}

	/**
	 * May return null, because arrayFTXCF00F has no initial value.
	 */
	public ArrayList<Map<String, String>> getArrayFTXCF00F() {
		return arrayFTXCF00F;
	}

	/**
	 * The parameter is named listFTXCF00F but is assigned to arrayFTXCF00F.
	 */
	public void setArrayFTXCF00F(ArrayList<Map<String, String>> listFTXCF00F) {
		this.arrayFTXCF00F = listFTXCF00F;
	}
	
	/**
	 * Returns null until setMapFTXCI00F has been called, so callers must check before reading
	 * entries.
	 */
	public Map<String, String> getMapFTXCI00F() {
		return mapFTXCI00F;
	}
	
	public void setMapFTXCI00F(Map<String, String> mapFTXCI00F) {
		this.mapFTXCI00F = mapFTXCI00F;
	}

	/**
	 * Same contract as the other list getters: an empty list by default, and the stored reference
	 * after a set.
	 */
	public ArrayList<ArrayList<Map<String, String>>> getListFTXCY00F() {
		return listFTXCY00F;
	}

	public void setListFTXCY00F(ArrayList<ArrayList<Map<String, String>>> listFTXCY00F) {
		this.listFTXCY00F = listFTXCY00F;
	}
	
}
