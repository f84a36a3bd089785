// Reports what the embedded player (a video element, or else a frame) does to the app.
(function () {
    var bridge = window.VideoPlayerJSInterFace;
    function call(name) {
        try { if (bridge) { bridge[name](); } } catch (e) {}
    }
    var media = document.querySelector('video, audio');
    if (media) {
        media.setAttribute('playsinline', '');
        if (media.readyState > 0) { call('onPlayerReady'); }
        media.addEventListener('loadedmetadata', function () { call('onPlayerReady'); });
        media.addEventListener('play', function () { call('onPlayButtonClicked'); });
        media.addEventListener('playing', function () { call('onStartPlayback'); });
        media.addEventListener('pause', function () { call('onPlaybackPaused'); });
        media.addEventListener('ended', function () { call('onPlaybackEnded'); });
        media.addEventListener('error', function () { call('onError'); });
    } else {
        var frame = document.querySelector('iframe');
        if (!frame) {
            call('onError');
            return;
        }
        frame.addEventListener('load', function () { call('onPlayerReady'); });
    }
    function onFullscreen() {
        call(document.fullscreenElement || document.webkitFullscreenElement ? 'enterFullscreen' : 'exitFullScreen');
    }
    document.addEventListener('fullscreenchange', onFullscreen);
    document.addEventListener('webkitfullscreenchange', onFullscreen);
})();
