/*
 * A BaseFragment subclass with no behaviour of its own beyond a public no-argument constructor.
 */
package com.elnolin.forwatch.fragment;

public class CollectExpressFragment extends BaseFragment {

    public CollectExpressFragment() {
    }
}
