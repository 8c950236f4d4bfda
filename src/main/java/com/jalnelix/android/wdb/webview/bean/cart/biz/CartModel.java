/*
 * Keeps one shared cart of commodities, keyed by commodity id in insertion order, and tells weakly
 * held observers about count changes and clearing. Adding or reducing changes the count stored on
 * the item object itself and then notifies observers with the new count. An entry is dropped once
 * a reduction brings it to zero. The totals walk whatever items are present at call time.
 */
package com.jalnelix.android.wdb.webview.bean.cart.biz;

import android.util.SparseArray;

import com.jalnelix.android.wdb.webview.bean.cart.ICartModelItem;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CartModel {

    /**
     * The constructor is private, so this instance is the only cart reachable through getCart.
     */
    private static final CartModel cart = new CartModel();
    private Map<String,ICartModelItem> cartItems ;
    /**
     * Keyed by observer.hashCode(). A second observer whose hash code equals one already stored is
     * not registered, even if the first one's referent has been collected.
     */
    private SparseArray<WeakReference<CartObserver>> observers ;

    private CartModel(){
        cartItems = new LinkedHashMap<>();
        observers = new SparseArray<>();
    }

    public static final CartModel getCart(){
        return cart ;
    }

    public Map<String,ICartModelItem> getCartItems(){
        return cartItems ;
    }

    public void addCommodity(ICartModelItem cartModelItem){
        // If the id is present, the stored object is incremented, not the argument. Example: a new
        // item with count 0 is stored and observers get (id, 1); adding it again gives (id, 2).
        ICartModelItem temp = cartItems.get(cartModelItem.getCommodityId());
        if(temp == null){
            temp = cartModelItem ;
            cartItems.put(cartModelItem.getCommodityId(),cartModelItem);
        }
        temp.setAddCartCount(temp.getAddCartCount()+1);
        notifyObservers(temp.getCommodityId(),temp.getAddCartCount());
    }

    public void reduceCommodity(ICartModelItem cartModelItem){
        // Does nothing for an id that is not in the cart.
        ICartModelItem temp = cartItems.get(cartModelItem.getCommodityId());
        if(temp != null){
            temp.setAddCartCount(temp.getAddCartCount()-1);
            // Observers are notified before removal, so a drop from 1 to 0 is reported as count 0.
            notifyObservers(temp.getCommodityId(),temp.getAddCartCount());
            // The entry is removed only when the count is exactly zero.
            if (temp.getAddCartCount() == 0){
                cartItems.remove(cartModelItem.getCommodityId());
            }
        }
    }

    public void registerCartObserver(CartObserver observer){
        WeakReference<CartObserver> weakReference = observers.get(observer.hashCode());
        if(weakReference == null){
            observers.put(observer.hashCode(),new WeakReference<CartObserver>(observer));
        }
    }

    public int getCartTotalCount(){
        int result = 0 ;
        Iterator<ICartModelItem> iterator = cartItems.values().iterator();
        ICartModelItem item ;
        while (iterator.hasNext()){
            item = iterator.next();
            result += item.getAddCartCount();
        }
        return result ;
    }

    public float getCartTotalPrice(){
        float result = 0.0f ;
        Iterator<ICartModelItem> iterator = cartItems.values().iterator();
        ICartModelItem item ;
        while (iterator.hasNext()){
            item = iterator.next();
            // Float.valueOf throws for a null or non-numeric price, which aborts the whole total.
            // Example: price "2.5" with count 4 adds 10.0.
            result += Float.valueOf(item.getCommodityPrice())*item.getAddCartCount();
        }
        return result ;
    }

    public void unRegisterCartObserver(CartObserver observer){
        WeakReference<CartObserver> weakReference = observers.get(observer.hashCode());
        if(weakReference != null){
            observers.remove(observer.hashCode());
            // Clearing the reference as well means this observer cannot be reached through the
            // removed entry.
            weakReference.clear();
        }
    }

    /**
     * On an empty cart nothing happens and no observer is told.
     */
    public void clearCart(){
        if(cartItems.size() > 0) {
            Iterator<Map.Entry<String,ICartModelItem>> iterator = cartItems.entrySet().iterator();
            for (;iterator.hasNext();){
                // Each item's count is zeroed before the map is emptied, so item objects still
                // held elsewhere read 0. Observers get one clear event rather than per-item
                // changes.
                iterator.next().getValue().setAddCartCount(0);
            }
            cartItems.clear();
            notifyCartClear();
        }
    }

    public void clearObserver(){
        // Removes every entry but does not clear the weak references themselves.
        observers.clear();
    }

    private void notifyObservers(String id , int count){
        WeakReference<CartObserver> weakReference ;
        CartObserver observer ;
        for (int index = 0 ; index < observers.size() ; index ++){
            weakReference = observers.valueAt(index);
            // A collected observer gives null and is skipped; its entry stays until it is
            // unregistered or cleared.
            observer = weakReference.get();
            if (observer != null){
                observer.onNotifyChange(id,count);
            }
        }
    }

    private void notifyCartClear(){
        WeakReference<CartObserver> weakReference ;
        CartObserver observer ;
        for (int index = 0 ; index < observers.size() ; index ++){
            weakReference = observers.valueAt(index);
            observer = weakReference.get();
            if (observer != null){
                observer.onNotifyCartClear();
            }
        }
    }

    public interface CartObserver{
        /**
         *
         * @param id 商品id
         * @param count 添加的数量
         */
        void onNotifyChange(String id , int count);
        void onNotifyCartClear();
    }

}
