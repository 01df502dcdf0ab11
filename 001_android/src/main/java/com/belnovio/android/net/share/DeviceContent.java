/*
 * Abstract node in a tree of shared content, marked as container or item. Each node owns a list of
 * children, and subclasses supply fetching, matching, titles, history and shortcuts. Adding or
 * removing a child locks that list and then notifies an optional listener that is held weakly.
 * findChild searches the subtree depth-first with isEqualTo. compareByName sorts containers ahead
 * of other types and then orders by title.
 */
package com.belnovio.android.net.share;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class DeviceContent implements Serializable{
	
	private static final long serialVersionUID = 4761355471920052313L;

	public static final int CONTENT_TYPE_CONTAINER = 0;
	public static final int CONTENT_TYPE_ITEM = 1;
	
	/**
	 * Held weakly, so registering a listener does not keep it alive. It is transient, so after
	 * deserialization it is null, and the null checks below cover that case.
	 */
	private transient WeakReference<DeviceContentChangeListner> mDeviceContentChangeListner = null;
	public void setDeviceContentChangeListner(DeviceContentChangeListner l){
		mDeviceContentChangeListner = new WeakReference<DeviceContentChangeListner>(l);
	}
	
	/**
	 * Defaults to 0, which is CONTENT_TYPE_CONTAINER.
	 */
	protected int contentType = 0;
	protected List<DeviceContent> children = new ArrayList<DeviceContent>();
	/**
	 * A child that isEqualTo an existing one is not added, returns true, and fires no callback.
	 * Otherwise the listener receives the result of add. The callback runs while the lock on
	 * children is held.
	 */
	public boolean addChild(DeviceContent n)
	{
		synchronized(children){
			if(containsChild(n)){
				return true;
			}
			boolean ret = children.add(n);
			if(mDeviceContentChangeListner != null){
				DeviceContentChangeListner l = mDeviceContentChangeListner.get();
				if(l!=null){
					l.onAddChild(ret, n, this);
				}
			}
			return ret;
		}
	}
	/**
	 * Removal uses List.remove, so it matches with equals, not isEqualTo. The listener is notified
	 * even when nothing was removed, with ret false.
	 */
	public boolean removeChild(DeviceContent n)
	{
		synchronized(children){
			boolean ret = children.remove(n);
			if(mDeviceContentChangeListner!=null){
				DeviceContentChangeListner l = mDeviceContentChangeListner.get();
				if(l!=null){
					l.onRemoveChild(ret, n, this);
				}
			}
			return ret;
		}
	}
	/**
	 * fetchChild runs inside the lock. refreshSync below clears the list under the lock but calls
	 * fetchChildSync outside it. The default fetchChildSync does nothing, so the children stay
	 * empty unless a subclass overrides it.
	 */
	public void refresh(){
		synchronized(children){
			children.clear();
			fetchChild();
		}
	}
	public void refreshSync(){
		synchronized(children){
			children.clear();
		}
		fetchChildSync();
	}
	public void fetchChildSync(){
	}
	public abstract void fetchChild();
	public Iterator<DeviceContent> iterator(){
		return children.iterator();
	}
	
	public boolean hasChild()
	{
		return children.size()>0;
	}
	/**
	 * Returns the list field itself. The methods here lock on that object when they change it.
	 */
	public List<DeviceContent> getChildren(){
		return children;
	}
	/**
	 * Replacing the list also replaces the object that later calls synchronize on.
	 */
	public void setChildren(List<DeviceContent> ch){
		this.children = ch;
	}
	
	public int getContentType() {
		return contentType;
	}
	public void setContentType(int contentType) {
		this.contentType = contentType;
	}
	
	public abstract String getResource();
	public abstract String getPlayHistoryContentKey();
	public abstract String getContentTitle();
	
	/**
	 * @param d the content to look for; null returns this content
	 * @return the matching content in the subtree, or null if not found
	 */
	public DeviceContent findChild(DeviceContent d){
		// A null argument returns this node. Otherwise each child is tested before its own subtree
		// is searched, and the first match found in list order is returned, or null if there is
		// none.
		DeviceContent ret = this;
		
		if(d!=null){
			ret = null;
			synchronized(children){
				if(children.size()>0){
					Iterator<DeviceContent> ite = children.iterator();
					while(ite.hasNext()){
						DeviceContent next = ite.next();
						if(next.isEqualTo(d)){
							ret = next;
							break;
						}
						DeviceContent nextret = next.findChild(d);
						if(nextret!=null){
							ret = nextret;
							break;
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * 
	 * @param o the object to compare
	 * @return equaled or not
	 */
	public abstract boolean isEqualTo(DeviceContent o);
	/**
	 * @param o Caution for the null check in child
	 * @return true if Content Child found
	 */
	public boolean containsChild(DeviceContent o){
		boolean ret = false;
		if(o != null){
			// Does not take the lock itself. addChild calls it while already holding the lock.
			Iterator<DeviceContent> ite = children.iterator();
			while(ite.hasNext()){
				DeviceContent next = ite.next();
				if(next.isEqualTo(o)){
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * clone all content of this one
	 */
	public abstract DeviceContent clone();
	
	public abstract NetSharePlayHistory creatPlayHistory();
	public abstract NetSharePlayHistory getPlayHistory();
	
	public abstract NetShareShotcut createShortcut();
	public abstract NetShareShotcut getShotcut();
	
	/**
	 * A container sorts before a node of another type: a container compared with an item gives -1.
	 * When both or neither are containers, the lower-cased titles are compared with a collator for
	 * the default locale.
	 */
	public static Comparator<DeviceContent> compareByName = new Comparator<DeviceContent>(){

		@Override
		public int compare(DeviceContent lhs, DeviceContent rhs) {
			int ret = 0;
			if(lhs.getContentType() == CONTENT_TYPE_CONTAINER && rhs.getContentType()!=CONTENT_TYPE_CONTAINER){
				ret = -1;
			}else if(rhs.getContentType() == CONTENT_TYPE_CONTAINER && lhs.getContentType()!=CONTENT_TYPE_CONTAINER){
				ret = 1;
			}else{
				Collator c = Collator.getInstance(Locale.getDefault());
				ret = c.compare(lhs.getContentTitle().toLowerCase(), rhs.getContentTitle().toLowerCase());
			}
			return ret;
		}
		
	};
	
	public interface DeviceContentChangeListner{
		public void onAddChild(boolean ret, DeviceContent child, DeviceContent parent);
		public void onRemoveChild(boolean ret, DeviceContent child, DeviceContent parent);
	}
	
	
}
