(function () {
    var videos = document.getElementsByTagName('video');
    for (var i = 0; i < videos.length; i++) {
        var video = videos[i];
        if (video.currentSrc || video.src) {
            injectedObject.findVideoUrl(video.currentSrc || video.src);
        }
        var sources = video.getElementsByTagName('source');
        for (var j = 0; j < sources.length; j++) {
            if (sources[j].src) {
                injectedObject.findVideoUrl(sources[j].src);
            }
        }
    }
})();
