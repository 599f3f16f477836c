/*
 * Returns the owner's default creation extras if it provides them, and otherwise
 * CreationExtras.Empty.
 */
package androidx.lifecycle

import androidx.lifecycle.viewmodel.CreationExtras

internal fun getCreationExtras(owner: ViewModelStoreOwner): CreationExtras = if (owner is HasDefaultViewModelProviderFactory) {
    owner.defaultViewModelCreationExtras
} else {
    CreationExtras.Empty
}
