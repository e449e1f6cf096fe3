// Stand-in: the fragment library holds this class package-private, so ProfileInstallerHelper could
// not create it; this public ViewModel takes its place and keeps no fragment state.
package androidx.fragment.app;

import androidx.lifecycle.ViewModel;

public final class FragmentManagerViewModel extends ViewModel {
    /**
     * Flag ignored; the library's class stores it.
     */
    public FragmentManagerViewModel(boolean stateAutomaticallySaved) {
    }
}
