(function () {
    if (window.injectedVideoListener) {
        return;
    }
    window.injectedVideoListener = function (event) {
        var video = event.target;
        if (video && video.tagName === 'VIDEO' && (video.currentSrc || video.src)) {
            video.pause();
            injectedObject.findVideoUrl(video.currentSrc || video.src);
        }
    };
    document.addEventListener('play', window.injectedVideoListener, true);
})();
