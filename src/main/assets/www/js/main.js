// Placeholder script: reports whether the AndroidSave bridge is there.
document.getElementById('status').textContent =
    window.AndroidSave ? 'AndroidSave ready' : 'AndroidSave missing';
