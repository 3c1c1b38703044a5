package com.galritro.doznut;

/**
 * 앨범 사진 목록의 한 줄 ( 왼쪽, 가운데, 오른쪽 사진의 id 와 파일 경로, 빈 칸은 "" )
 */
class DnAlbumListSubData {
    private String[] imageFileIds;
    private String[] imageFilePaths;

    /**
     * Both arrays are kept as given and must hold three entries. A shorter array makes the centre
     * or right getters throw.
     */
    DnAlbumListSubData(String[] imageFileIds, String[] imageFilePaths) {
        this.imageFileIds = imageFileIds;
        this.imageFilePaths = imageFilePaths;
    }

    String getLeftImageFileId() { return imageFileIds[0]; }
    String getCenterImageFileId() { return imageFileIds[1]; }
    String getRightImageFileId() { return imageFileIds[2]; }

    String getLeftImageFilePath() { return imageFilePaths[0]; }
    String getCenterImageFilePath() { return imageFilePaths[1]; }
    String getRightImageFilePath() { return imageFilePaths[2]; }
}
