package com.telbelia.mpos.update;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Every setter ignores its argument and every getter returns null, 0 or false, so code given this
 * bar must cope with a null view from a() and never sees its settings take effect.
 */
class NoOpActionBar extends androidx.appcompat.app.a_2 {
    @Override
    public void a(CharSequence title) {
    }

    @Override
    public void b(boolean enable) {

    }

    @Override
    public void b(int resId) {

    }

    @Override
    public void a(int resId) {

    }

    @Override
    public void c(int logoRes) {

    }

    @Override
    public void a(Drawable dr) {

    }

    @Override
    public void d(int iconRes) {

    }

    @Override
    public void d(boolean show) {

    }

    @Override
    public void c(boolean useLogo) {

    }

    @Override
    public void b(CharSequence subtitle) {

    }

    @Override
    public void a(boolean show) {

    }

    @Override
    public View a() {
        return null;
    }

    @Override
    public int b() {
        return 0;
    }

    @Override
    public void a(View view) {

    }

    @Override
    public boolean g() {
        return false;
    }

    @Override
    public int d() {
        return 0;
    }

    @Override
    public void c() {

    }

    @Override
    public void e() {

    }

    @Override
    public void f() {

    }
}
