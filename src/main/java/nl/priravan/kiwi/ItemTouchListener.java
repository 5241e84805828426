/*
 * Callback pair through which a list's touch helper reports swipes and moves by adapter position.
 */
package nl.priravan.kiwi;

public interface ItemTouchListener {


    void onItemSwiped(int adapterPosition);

    void onItemMove(int adapterPosition,int targetPosition);

}
