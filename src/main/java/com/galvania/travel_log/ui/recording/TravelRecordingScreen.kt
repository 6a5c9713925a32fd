/*
 * Shows one screen that starts and finishes a trip recording through TravelRecordingViewModel, and
 * offers ways to rebuild past trips from photos or an imported Google Timeline file. The view
 * model's activeTrip value drives every branch: null means idle, and any trip means recording.
 * Starting needs fine location permission, so the start button either starts at once or requests
 * permissions and lets the launcher callback start the trip. A finished or imported trip is handed
 * to onOpenTrip by id. Import errors come back through a callback into local state and are shown
 * under the main content.
 */
package com.galvania.travel_log.ui.recording

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvania.travel_log.data.local.dao.TravelLogDao
import com.galvania.travel_log.recording.TravelMode
import com.galvania.travel_log.recording.TravelRecordingService
import com.galvania.travel_log.recording.TravelRecordingViewModel

/**
 * Needs the DAO only to build the view model factory. Navigation is left to the caller through
 * onBack, onOpenTrip (called with a trip id after finishing or importing) and onCreateFromPhotos.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TravelRecordingScreen(
    travelLogDao: TravelLogDao,
    onBack: () -> Unit,
    onOpenTrip: (Long) -> Unit,
    onCreateFromPhotos: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // viewModel() keeps one instance per ViewModelStoreOwner, so the factory is used only when
    // that instance is first created, not on each recomposition. The application context is passed
    // so the view model does not hold the activity.
    val viewModel: TravelRecordingViewModel = viewModel(
        factory = TravelRecordingViewModel.provideFactory(
            context.applicationContext as Application,
            travelLogDao,
        ),
    )
    // A null value means no trip is being recorded. Texts, colors, the button action and which
    // lower section appears all depend on this one value.
    val activeTrip by viewModel.activeTrip.collectAsState()
    // This is local UI state seeded with the mode the service records, so it shows the chosen
    // mode again whenever it is recreated. An unknown stored name falls back to AUTO.
    var selectedMode by remember {
        mutableStateOf(
            context.getSharedPreferences(TravelRecordingService.PREFERENCES, Context.MODE_PRIVATE)
                .getString(TravelRecordingService.KEY_MODE, null)
                ?.let { runCatching { TravelMode.valueOf(it) }.getOrNull() } ?: TravelMode.AUTO,
        )
    }
    // Plain remember, so the message is lost when the screen is recreated. It is cleared before
    // each new import starts.
    var importError by remember { mutableStateOf<String?>(null) }
    // rememberSaveable keeps the import options expanded or collapsed across configuration
    // changes.
    var showOtherImports by rememberSaveable { mutableStateOf(false) }
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so it is requested
    // only there. On older devices the array holds just fine location.
    val permissions = buildList {
        add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
    }.toTypedArray()
    // Checked once when the state is first remembered. Only fine location counts, so refusing
    // notifications never blocks recording.
    var permissionGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED,
        )
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // A missing key gives null, and null == true is false, so the trip counts as not granted
        // unless fine location is explicitly granted.
        permissionGranted = it[Manifest.permission.ACCESS_FINE_LOCATION] == true
        // Finishes the tap that launched the request: once access is granted the trip starts with
        // no second tap. The activeTrip check stops a second start if a trip became active
        // meanwhile.
        if (permissionGranted && activeTrip == null) viewModel.start("")
    }
    // OpenDocument returns null when the picker is cancelled. In that case nothing runs, and any
    // earlier error message stays on screen.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            importError = null
            // On success the imported trip's id goes straight to onOpenTrip. On failure the
            // message is stored and shown by the error text further down.
            viewModel.importGoogleTimeline(
                uri = it,
                onImported = onOpenTrip,
                onError = { message -> importError = message },
            )
        }
    }
    // The back control is a text arrow inside a TextButton, and minTouchTarget keeps it at least
    // 48 dp.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("여행 기록") },
            navigationIcon = {
                TextButton(
                    onClick = onBack,
                    modifier = Modifier.minTouchTarget(),
                ) { Text("←") }
            },
        )
    }) { padding ->
        Column(
            modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(
                if (activeTrip == null) "한 번 누르면\n여행이 시작돼요" else "지금 여행의 흐름을\n기록하고 있어요",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            Text(
                if (activeTrip == null) {
                    "앱을 닫아도 경로와 시간이 이어집니다. 도착하면 종료만 눌러주세요."
                } else {
                    "이동수단은 자동으로 추정해요. 다르면 아래에서 한 번만 바꿔주세요."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The card uses primaryContainer when idle and tertiaryContainer while recording, so
            // the state change is visible without reading the labels.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(28.dp),
                color = if (activeTrip == null) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.tertiaryContainer
                },
            ) {
                Column(
                    Modifier.padding(22.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        Modifier
                            .size(86.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            if (activeTrip == null) "Start" else "REC",
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                    Text(
                        if (activeTrip == null) "여행 시작하기" else "도착했어요",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Button(
                        onClick = {
                            if (activeTrip == null) {
                                // Without permission this only launches the request; the trip is
                                // then started in the launcher callback above. The empty title
                                // matches the one used there.
                                if (permissionGranted) viewModel.start("") else launcher.launch(permissions)
                            } else {
                                // The active trip is finished under the default title, then opened.
                                activeTrip?.let { viewModel.finish("", it.id, onOpenTrip) }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp),
                    ) {
                        Text(
                            if (activeTrip == null) "여행 시작" else "도착",
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            // The mode chips appear only while a trip is recording. The local state is set first
            // so the chip highlight changes at once, and then the view model is told the new mode.
            if (activeTrip != null) {
                Text("지금 이동수단", style = MaterialTheme.typography.titleMedium)
                ModeSelector(selectedMode) {
                    selectedMode = it
                    viewModel.setTravelMode(it)
                }
            } else {
                // When idle, the restore options appear instead of the mode chips. The Google
                // Timeline import stays hidden behind a toggle.
                Text("지난 여행 복원", style = MaterialTheme.typography.titleMedium)
                SecondaryAction(
                    title = "사진으로 여행 만들기",
                    description = "사진의 촬영 시간과 위치를 사용해요",
                    onClick = onCreateFromPhotos,
                )
                TextButton(
                    onClick = { showOtherImports = !showOtherImports },
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .heightIn(min = 48.dp),
                ) {
                    Text(if (showOtherImports) "가져오기 옵션 닫기" else "다른 가져오기 보기")
                }
                if (showOtherImports) {
                    SecondaryAction(
                        title = "Google 타임라인 파일",
                        description = "Android 설정에서 내보낸 파일을 선택해요",
                        onClick = {
                            importLauncher.launch(
                                arrayOf("application/zip", "application/octet-stream", "*/*"),
                            )
                        },
                    )
                }
            }
            // This sits outside the idle and recording branches, so an import error stays visible
            // even after a trip starts.
            importError?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The hint about the permission request shows only when idle and fine location is not
            // yet granted.
            if (!permissionGranted && activeTrip == null) Text(
                "여행 시작 시 정확한 위치 권한을 요청합니다.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Stateless: the caller owns the selection and must pass the new mode back in. There is one
 * FilterChip for each TravelMode entry, in declaration order, and FlowRow wraps the chips onto new
 * lines when they don't fit the width.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable private fun ModeSelector(selected: TravelMode, onSelected: (TravelMode) -> Unit) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TravelMode.entries.forEach {
            FilterChip(
                modifier = Modifier.heightIn(min = 48.dp),
                selected = selected == it,
                onClick = { onSelected(it) },
                label = { Text(it.label, maxLines = 1) },
            )
        }
    }
}

/**
 * The whole card is the click target, so the icon and both texts share one action.
 */
@Composable private fun SecondaryAction(
    title: String,
    description: String,
    onClick: () -> Unit,
) {
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        onClick = onClick,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The icon is decorative, so it has a null contentDescription and screen readers read
            // only the title and description.
            Icon(Icons.Default.Add, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            // weight(1f) gives the text column the width left after the icon, so long text wraps
            // instead of pushing past the card edge.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(
                    description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Keeps a control at least 48 dp in each direction, the touch size the screen's other controls keep.
 */
private fun Modifier.minTouchTarget(): Modifier = sizeIn(minWidth = 48.dp, minHeight = 48.dp)
