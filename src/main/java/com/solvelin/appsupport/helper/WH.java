package com.solvelin.appsupport.helper;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

/**
 * Widget helpers.
 */
public class WH {
    public interface OnSearchListener {
        void onSearch(String search, Boolean submitedByUser);
    }

    public interface OnToggleVisibilityListener {
        void onToggleVisibility(Boolean visible);
    }

    /** What the search view showed, kept by the activity so a rebuilt view shows it again */
    public static class SearchViewState {
        public String query;
    }

    /**
     * Wires the SearchView that is the action view of the toolbar menu item menuItemId: a
     * submitted query goes to onSearch, expanding and collapsing the item to onToggleVisibility.
     */
    public static SearchView initSearchView(Activity activity, final SearchViewState state, int menuItemId,
                                            final OnSearchListener onSearch, final OnToggleVisibilityListener onToggle) {
        final MenuItem item = findMenuItem(activity.getWindow().getDecorView(), menuItemId);
        final SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                onSearch.onSearch(query, true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                state.query = newText;
                return false;
            }
        });
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The SearchView empties its field when it expands, after this listener, so the
                // toggle runs after that.
                searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        onToggle.onToggleVisibility(true);
                    }
                });
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                onToggle.onToggleVisibility(false);
                return true;
            }
        });
        if (state.query != null)
            searchView.setQuery(state.query, false);
        return searchView;
    }

    static MenuItem findMenuItem(View view, int id) {
        if (view instanceof Toolbar && ((Toolbar) view).getMenu().findItem(id) != null)
            return ((Toolbar) view).getMenu().findItem(id);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MenuItem item = findMenuItem(((ViewGroup) view).getChildAt(i), id);
                if (item != null)
                    return item;
            }
        return null;
    }
}
