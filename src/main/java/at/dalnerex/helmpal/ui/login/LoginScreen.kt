/*
 * Renders the login form and follows AuthViewModel's state. The typed name and password live in
 * remembered local state and are handed to authViewModel.login only when the button is tapped.
 * From then on the screen follows authState: Loading disables the button, Error shows its message
 * under the fields until the next edit, and Success triggers onLoginSuccess through an effect.
 */
package at.dalnerex.helmpal.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import at.dalnerex.helmpal.R
import at.dalnerex.helmpal.viewmodel.AuthState
import at.dalnerex.helmpal.viewmodel.AuthViewModel

private val ColorPrimary = Color(0xFF79A342)
private val ColorError = Color(0xFFDC2626)

@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    authViewModel: AuthViewModel
) {
    val authState by authViewModel.authState.collectAsState()
    // remember keeps the text across recompositions but not across recreation of the activity, so
    // the fields start empty again in that case.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // Runs when the screen enters composition and again each time authState changes to a different
    // value. So onLoginSuccess fires once per change to Success, not on every recomposition.
    LaunchedEffect(authState) {
        if (authState is AuthState.Success) onLoginSuccess()
    }

    // An edit after a failed attempt clears the message.
    val onEdit = { if (authState is AuthState.Error) authViewModel.resetError() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(R.string.login_title), fontSize = 24.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = username,
            onValueChange = { username = it; onEdit() },
            label = { Text(stringResource(R.string.login_username)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // The transformation only masks what is drawn; password still holds the plain text that is
        // passed to login.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it; onEdit() },
            label = { Text(stringResource(R.string.login_password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        (authState as? AuthState.Error)?.let { Text(it.message, color = ColorError, fontSize = 14.sp) }
        // The button is disabled only while Loading, so a second tap cannot start a parallel
        // login. After an Error it is active again.
        Button(
            onClick = { authViewModel.login(username, password) },
            enabled = authState !is AuthState.Loading,
            colors = ButtonDefaults.buttonColors(containerColor = ColorPrimary),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(stringResource(R.string.login_button))
        }
    }
}
