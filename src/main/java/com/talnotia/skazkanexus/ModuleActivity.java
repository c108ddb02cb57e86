/*
 * Shows a fixed title and description chosen by the module extra of the launching intent. A
 * missing or unknown key falls back to the app name and a general description, and the back button
 * simply finishes the screen.
 */
package com.talnotia.skazkanexus;

import android.os.Bundle;
import android.widget.TextView;

/** Shows the title and description of a module. */
public final class ModuleActivity extends BaseActivity {
    /** Module key supplied by the launcher (`inventory`, `achievements`, `stats`, `prices`). */
    public static final String EXTRA_MODULE = "module";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module);
        findViewById(R.id.moduleBack).setOnClickListener(v -> finish());
        String module = getIntent().getStringExtra(EXTRA_MODULE);
        // A missing extra becomes empty, because a string switch throws on null; the empty value
        // reaches the default branch.
        if (module == null) module = "";
        TextView title = findViewById(R.id.moduleTitle);
        TextView description = findViewById(R.id.moduleDescription);
        // Matching is exact and case-sensitive, so "Prices" lands in the default branch.
        switch (module) {
            case "inventory" -> {
                title.setText(R.string.module_inventory);
                description.setText(R.string.module_inventory_desc);
            }
            case "achievements" -> {
                title.setText(R.string.module_achievements);
                description.setText(R.string.module_achievements_desc);
            }
            case "prices" -> {
                title.setText(R.string.module_prices);
                description.setText(R.string.module_prices_desc);
            }
            case "stats" -> {
                title.setText(R.string.module_stats);
                description.setText(R.string.module_stats_desc);
            }
            default -> {
                title.setText(R.string.app_name);
                description.setText(R.string.module_foundation_desc);
            }
        }
    }
}
