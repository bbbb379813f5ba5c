#!/usr/bin/python3
"""Writes the app's placeholder art (src/main/res/drawable-xhdpi): one solid shape per PNG, with a
word on the controls that show no text of their own. Sizes are in dp, written at 2 px per dp.
Needs Debian's python3-pil and fonts-dejavu-core (hence /usr/bin/python3). The build uses the
committed PNGs, not this script. Run from anywhere: build/make_app_art.py"""
import os
from PIL import Image, ImageDraw, ImageFont

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res', 'drawable-xhdpi')
FONT = '/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf'
PX = 2


def art(name, w, h, colour, word=None, oval=False):
    w, h = w * PX, h * PX
    rgb = tuple(int(colour[i:i + 2], 16) for i in (1, 3, 5))
    im = Image.new('RGBA', (w, h), (0, 0, 0, 0))
    d = ImageDraw.Draw(im)
    (d.ellipse if oval else d.rectangle)((0, 0, w - 1, h - 1), fill=rgb)
    if word:
        # The largest size that fits, in black on light colours and white on dark ones.
        size = h * 6 // 10
        while True:
            font = ImageFont.truetype(FONT, size)
            l, t, r, b = d.textbbox((0, 0), word, font=font)
            if r - l <= w * (7 if oval else 9) // 10 or size <= 8:
                break
            size -= 1
        ink = 'black' if 0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2] > 150 else 'white'
        d.text(((w - r - l) / 2, (h - b - t) / 2), word, font=font, fill=ink)
    os.makedirs(OUT, exist_ok=True)
    im.save(os.path.join(OUT, name + '.png'), optimize=True)


# Editor controls that have no text: title bar, preview row, the music line, the theme text edit.
art('icon_edit_bar_back', 36, 24, '#E0E0E0', 'Back')
art('icon_edit_undo', 36, 24, '#FFB74D', 'Undo')
art('icon_edit_redo', 36, 24, '#4DD0E1', 'Redo')
art('icon_edit_play', 36, 24, '#43A047', 'Play')
art('icon_edit_pause', 36, 24, '#E53935', 'Pause')
art('icon_edit_pusher', 36, 24, '#1E88E5', 'Full')
art('icon_edit_contract', 36, 24, '#8E24AA', 'Exit')
art('icon_edit_music_index_play', 28, 20, '#43A047', 'Play')
art('icon_edit_music_index_pause', 28, 20, '#E53935', 'Pause')
art('icon_edit_font_edit', 32, 24, '#AED581', 'Edit')
# Premium: the home screen's button, the items' crown, the save button's badge.
art('icon_setting_premium', 28, 18, '#FFC107', 'Pro')
# Bottom-bar items (their label is under them): a colour each.
art('icon_edit_theme', 32, 32, '#AB47BC')
art('icon_edit_music', 32, 32, '#42A5F5')
art('icon_edit_size', 32, 32, '#66BB6A')
art('icon_edit_font', 32, 32, '#FFA726')
art('icon_edit_sticker', 32, 32, '#EC407A')
art('icon_edit_trim', 32, 32, '#26A69A')
art('icon_edit_del', 32, 32, '#EF5350')
art('icon_edit_intro', 32, 32, '#7E57C2')
art('icon_edit_outro', 32, 32, '#8D6E63')
art('icon_edit_transfer', 32, 32, '#26C6DA')
art('icon_edit_ratio', 32, 32, '#FFCA28')
art('icon_edit_music_local', 32, 32, '#78909C')
art('icon_edit_music_volume', 32, 32, '#9CCC65')
art('icon_edit_size_crop', 32, 32, '#FF7043')
art('icon_edit_size_format', 32, 32, '#D4E157')
art('icon_edit_font_fonts', 32, 32, '#FFEE58')
art('icon_edit_font_color', 32, 32, '#F06292')
art('icon_edit_transfer_none', 32, 32, '#9E9E9E')
art('icon_edit_transfer_white', 32, 32, '#FFFFFF')
art('icon_edit_transfer_black', 32, 32, '#424242')
# States of one item: the text's alignment and its background type.
art('icon_edit_font_left', 32, 32, '#90CAF9', 'Left')
art('icon_edit_font_center', 32, 32, '#A5D6A7', 'Center')
art('icon_edit_font_right', 32, 32, '#FFCC80', 'Right')
art('icon_edit_font_fonttype_1', 32, 32, '#BDBDBD', 'None')
art('icon_edit_font_fonttype_2', 32, 32, '#FFFFFF', 'Fill')
art('icon_edit_font_fonttype_3', 32, 32, '#616161', 'Outline')
# Item backgrounds and the stand-in picture of a list item.
art('shape_main_theme_select_none', 48, 48, '#424242')
art('video_edit_rectangle_frame', 48, 48, '#1E6FD9')
art('icon_album_default', 48, 48, '#5A5A5A')
# Tiles whose label stays hidden or empty: the built-in sticker pack's, the theme bar's Original.
art('icon_sticker_pack', 24, 24, '#FF7043', 'Emoji')
art('icon_edit_size_original', 32, 32, '#BDBDBD', 'Original')
# Home screen tiles, the ad icon, the guide pictures.
art('icon_main_slideshow', 48, 48, '#C2185B', oval=True)
art('icon_main_music', 48, 48, '#1565C0', oval=True)
art('icon_main_size', 48, 48, '#2E7D32', oval=True)
art('sc_ad_icon', 16, 16, '#FFC107')
art('guide_img_theme', 320, 180, '#8E24AA')
art('guide_img_crop', 320, 180, '#00897B')
art('guide_img_trim', 320, 180, '#E65100')
art('guide_img_music', 320, 180, '#1565C0')
art('guide_img_frame', 320, 180, '#5D4037')
art('guide_img_stiker', 320, 180, '#C2185B')
art('guide_img_text', 320, 180, '#2E7D32')
