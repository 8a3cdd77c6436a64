/*
 * Contract for views that refresh their content from one data object passed to updateViews.
 */
package jp.dradeto.dradeto.helpers;

public interface DataViewInterface<TData>
{
    public abstract void updateViews(TData data);
}
