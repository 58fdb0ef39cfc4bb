package com.talreria.core.listeners;

/**
 * The type of CategoriesContentListAdapter.listener; nothing assigns that field or calls a member of
 * it, so the class has none.
 */
public class SpeedScrollListener {
}
