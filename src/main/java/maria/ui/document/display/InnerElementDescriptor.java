package maria.ui.document.display;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A class that contains information about children
 * (and references to other elements) of this class.
 * <br>If the children (or referenced elements) is not a list, the list size
 * will be 1 (a list is always instantiated with size = 1)
 *
 */
public class InnerElementDescriptor {
	
	/**
	 * the method to get the children of this element 
	 */
	private Method getAccessor;

	/**
	 * the method to set the children of this element 
	 */
	private Method setAccessor;
	
	/**
	 * true if the child is an array, false otherwise 
	 */
	private boolean isList = false;
	
	/**
	 * the name (tag) attached to this element. 
	 * <br>Useful for references and choices
	 */
	private List<String> names;
	
	/**
	 * The {@link ElementDescriptor} of the child object. 
	 * <br>If the child is a list, all the {@link ElementDescriptor}s representing 
	 * this child
	 */
	private List<ElementDescriptor> els; 

	public InnerElementDescriptor( boolean isList){
		
		if( isList){
			// Only the initial capacity differs; either list can still grow beyond it.
			els = new ArrayList<ElementDescriptor>( 10);
			names = new ArrayList<String>( 10);
		}else{
			els = new ArrayList<ElementDescriptor>( 1);
			names = new ArrayList<String>( 1);
		}
		// isList can later be changed by setIsList without resizing the lists.
		this.isList = isList;
	}
	
	/**
	 * The corresponding get method
	 * @param m
	 */
	public void setGetMethod( Method m){
		this.getAccessor = m;
	}
		
	/**
	 * The method to get the represented object 
	 * @return
	 */
	public Method getGetMethod(){
		return getAccessor;
	}
	
	/**
	 * The corresponding set method
	 * @param m
	 */
	public void setSetMethod( Method m){
		this.setAccessor = m;
	}
		
	/**
	 * The method to set the represented object 
	 * @return
	 */
	public Method getSetMethod(){
		return setAccessor;
	}

	/**
	 * If true the children (or referenced) element is supposed to be a list. Set it false
	 * if the children is a single
	 * @param isList
	 */
	public void setIsList( boolean isList){
		this.isList = isList;
	}
	
	/**
	 * Returns true if this children is supposed to be a list
	 * @return true if this children is supposed to be a list
	 */
	public boolean isList(){
		return this.isList;
	}
	
	/**
	 * Add the name to the list of names for this element.
	 * @param name
	 */
	public void addName( String name){
		// Names are kept index for index with the element descriptors, so both must be added in
		// the same order.
		names.add( name);
	}
	
	/**
	 * Retrieves the name of the represented element. Useful for references
	 * @return
	 */
	public List<String> getNames(){
		return names;
	}
	
	/**
	 * Adds one {@link ElementDescriptor} to the elment
	 * @param el
	 */
	public void addElementDescriptor( ElementDescriptor el) {
		els.add( el);
	}
	
	/**
	 * Retrieves the list of the {@link ElementDescriptor}s of the corresponding element, 
	 * of the element itself if it is not a list 
	 * @return
	 */
	public List<ElementDescriptor> getElementDescriptors(){
		return els;
	}
	
	/**
	 * Ugly code to transform the XML tag of the class into a possibly readable title
	 * @param tag
	 * @return
	 */
	public static String spliTag( String tag){
		if( tag == null)
			return null;
		
		StringBuilder sb = new StringBuilder( tag);
		
		// Starts at 1, so a leading underscore is kept: "_my_tag" gives "_my tag", while
		// "Main_Menu" gives "main menu".
		for( int i=1; i<sb.length(); i++){
			if( sb.charAt( i) == '_')
				sb.replace( i, i+1, " ");
		}
		// Lower-casing follows the default locale.
		return sb.toString().toLowerCase();
	}
	
}
