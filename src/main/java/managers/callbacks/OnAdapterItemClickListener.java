/*
 * A subtype of OnItemClickListener that adds no methods, so adapters have their own listener type.
 */
package managers.callbacks;

public interface OnAdapterItemClickListener extends OnItemClickListener
{
}
