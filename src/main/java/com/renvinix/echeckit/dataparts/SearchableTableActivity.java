/*
 * Shows a searchable list of choices for one data part of a report. onCreate reads the intent
 * extras and loads the report and data part through DaoHelper's session. It then builds the
 * adapter, and only after that applies a commune filter, which needs both. The toolbar search box
 * then narrows the same adapter as the user types. The floating button shows only when multiple
 * selection is allowed.
 */
package com.renvinix.echeckit.dataparts;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.renvinix.echeckit.R;
import com.renvinix.echeckit.adapters.SearchableTableAdapter;
import com.renvinix.echeckit.models.DataPart;
import com.renvinix.echeckit.models.Report;
import com.renvinix.echeckit.models.Section;
import com.renvinix.echeckit.utils.DaoHelper;

import java.text.Normalizer;
import java.util.List;

public class SearchableTableActivity extends AppCompatActivity implements SearchView.OnQueryTextListener{


    RecyclerView recycler;
    LinearLayoutManager linearLayoutManager;
    SearchableTableAdapter adapter;
    public FloatingActionButton fab;
    private Report report;
    DataPart dataPart;
    Section section;
    MenuItem searchItem;
    SearchView searchView;

    private List<DataPart> list;

    String query = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_searchable_table);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final Bundle bundle = getIntent().getExtras();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Selección");

        recycler = findViewById(R.id.searchable_recycler);
        fab = findViewById(R.id.fab_searchable);

        // A missing "allow_multiple" extra reads as false, so the button stays hidden unless the
        // caller enables it.
        if(!bundle.getBoolean("allow_multiple")){
            fab.setVisibility(View.GONE);
        }

        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        recycler.setLayoutManager(linearLayoutManager);

        recycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // setAdapter must run first, because setFilter reads dataPart and calls into the adapter.
        setAdapter(bundle);

        setFilter(bundle);

    }

    private void setFilter(Bundle bundle) {
        // Only collection "46" is filtered: the commune name is stripped of accents and
        // upper-cased, and an empty value or "Sin comuna" leaves the list unfiltered.
        if ("46".equals(dataPart.getCollectionId())) { // colección 46: se filtra por la comuna seleccionada
            String selectedCommune = removeAccents(bundle.getString("filter",""));
            if (selectedCommune != null) {
                if (!selectedCommune.equals("")&&!selectedCommune.equals("Sin comuna")){
                    adapter.filter(selectedCommune.toUpperCase());
                    adapter.setFilterTable();
                }
            }
        }
    }

    /**
     * Ñ is swapped for char 1 before NFD splits accented letters into a base letter plus a
     * combining mark. The marks are removed and char 1 becomes Ñ again, so "Maipú" gives "Maipu"
     * while "ÑUBLE" is unchanged. Input must not be null.
     */
    public static String removeAccents(String text) {
        return Normalizer.normalize(text.replace('Ñ', (char)1), Normalizer.Form.NFD)
                .replaceAll("[\\p{InCombiningDiacriticalMarks}]", "").replace((char)1, 'Ñ');
    }

    public void setAdapter(Bundle bundle){

        report = DaoHelper.Companion.getSession().getReportDao().load(bundle.getString("idreport"));

        // A stand-alone data part is loaded by "dataPartId". Otherwise a parent is loaded by
        // "idDatapart", and "position", which must lie within its list, picks the entry.
        if(!bundle.getBoolean("isDatapartList")) {
            dataPart = DaoHelper.Companion.getSession().getDataPartDao().load(bundle.getString("dataPartId"));
        }
        else{
            dataPart = DaoHelper.Companion.getSession().getDataPartDao().load(bundle.getString("idDatapart"));
            list = dataPart.getListDataParts();
            dataPart = list.get(bundle.getInt("position"));
        }

        adapter = new SearchableTableAdapter(report,bundle.getBoolean("isDatapartList"),dataPart,this,bundle.getBoolean("allow_multiple"));
        adapter.setSearchableTableList();

        recycler.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item is left to its action view; every other item, including the home-as-up
        // arrow, closes the screen.
        if(item.getItemId()==R.id.action_search){

        }else{
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search_menu, menu);
        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Aquí definimos la acción al escribir

        query = newText;
        // Each keystroke re-filters the adapter with the raw text; returning false keeps the
        // SearchView's default handling.
        adapter.filter(newText);
        return false;
    }
}
