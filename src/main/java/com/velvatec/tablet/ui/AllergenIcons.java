/*
 * Matches free-text allergen names, in Spanish or English, to one of fourteen pictogram drawables.
 * drawableFor folds the text with normalize, then tests keyword substrings one group at a time and
 * returns the drawable of the first group that matches, or 0 when none does.
 */
package com.velvatec.tablet.ui;

import com.velvatec.tablet.R;

import java.text.Normalizer;
import java.util.Locale;

public final class AllergenIcons {
    private AllergenIcons() {}

    /** Devuelve el recurso del pictograma para un alérgeno, o 0 si no se reconoce. */
    public static int drawableFor(String allergen) {
        String n = normalize(allergen);
        if (n.isEmpty()) return 0;
        // Groups are tried top to bottom and the first hit wins, so "leche de soja" gets the soy
        // icon because soy is tested before milk.
        if (n.contains("gluten") || n.contains("trigo") || n.contains("harina")) return R.drawable.ic_allergen_01_gluten;
        if (n.contains("crustace") || n.contains("crustaceo") || n.contains("gamba") || n.contains("camaron") || n.contains("langostino")) return R.drawable.ic_allergen_02_crustaceans;
        if (n.contains("huevo") || n.contains("huev") || n.contains("egg")) return R.drawable.ic_allergen_03_eggs;
        if (n.contains("pescado") || n.contains("fish") || n.contains("pesca")) return R.drawable.ic_allergen_04_fish;
        if (n.contains("cacahuete") || n.contains("peanut") || n.contains("mani")) return R.drawable.ic_allergen_05_peanuts;
        if (n.contains("soja") || n.contains("soy")) return R.drawable.ic_allergen_06_soy;
        if (n.contains("leche") || n.contains("lacteo") || n.contains("lactosa") || n.contains("milk") || n.contains("dairy")) return R.drawable.ic_allergen_07_milk;
        // The bare "nut" also occurs in "peanut", but the peanut group is tested first and catches
        // it.
        if (n.contains("frutos de cascara") || n.contains("cascara") || n.contains("nuez") || n.contains("nueces") || n.contains("tree nut") || n.contains("nut")) return R.drawable.ic_allergen_08_tree_nuts;
        if (n.contains("apio") || n.contains("celery")) return R.drawable.ic_allergen_09_celery;
        if (n.contains("mostaza") || n.contains("mustard")) return R.drawable.ic_allergen_10_mustard;
        if (n.contains("sesamo") || n.contains("sesame") || n.contains("ajonjoli")) return R.drawable.ic_allergen_11_sesame;
        if (n.contains("sulfito") || n.contains("sulfito") || n.contains("sulphite") || n.contains("sulfite") || n.contains("dioxido")) return R.drawable.ic_allergen_12_sulphites;
        if (n.contains("altramuz") || n.contains("lupin") || n.contains("lupino")) return R.drawable.ic_allergen_13_lupin;
        if (n.contains("molusco") || n.contains("mollusc")) return R.drawable.ic_allergen_14_molluscs;
        return 0;
    }

    /**
     * NFD splits accented letters into base plus combining mark and \p{Mn} drops the marks, so "
     * Sésamo" becomes "sesamo"; runs of whitespace collapse to one space.
     */
    private static String normalize(String value) {
        if (value == null) return "";
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{Mn}+", "")
                .toLowerCase(Locale.ROOT)
                .trim()
                .replaceAll("\\s+", " ");
    }
}
