package viewmodels;

import androidx.lifecycle.ViewModel;

/** The ViewModel that ProfileInstallerHelper creates for every kind but 3. */
public final class DefaultViewModel extends ViewModel {
}
