/*
 * Doubly linked node holding one value with links to its previous and next nodes.
 */
package unnamed;

final class ListNode {
  ListNode(Object value, ListNode previous, ListNode next) {
    this.value = value;
    this.previous = previous;
    this.next = next;
  }
  protected Object value;
  protected ListNode next;
  protected ListNode previous;
}
