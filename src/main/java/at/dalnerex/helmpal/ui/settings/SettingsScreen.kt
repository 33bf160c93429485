/*
 * Shows a single logout button. The button first calls authViewModel.logout() and then onLogout,
 * so the caller navigates only after the view model has been told. LogoutTest expects the token to
 * be gone and the login screen to be shown afterwards.
 */
package at.dalnerex.helmpal.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import at.dalnerex.helmpal.R
import at.dalnerex.helmpal.viewmodel.AuthViewModel

@Composable
fun SettingsScreen(
    onLogout: () -> Unit,
    authViewModel: AuthViewModel
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Button(
            onClick = {
                authViewModel.logout()
                onLogout()
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(stringResource(R.string.logout))
        }
    }
}
