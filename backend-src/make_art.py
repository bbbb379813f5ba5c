#!/usr/bin/env python3
"""Writes the placeholder art and sound of the back-end data: solid-colour PNGs and a short
tone WAV. Run from backend-src/ with /usr/bin/python3 (the words need Debian's python3-pil and
fonts-dejavu-core); build.sh calls it."""
import os, struct, zlib, wave, math

def png(path, w, h, rgba):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    raw = b''.join(b'\x00' + bytes(rgba) * w for _ in range(h))
    def chunk(t, d):
        c = struct.pack('>I', len(d)) + t + d
        return c + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    open(path, 'wb').write(data)

def wav(path, seconds=1.0, rate=8000, freq=440.0):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with wave.open(path, 'wb') as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(rate)
        n = int(seconds * rate)
        w.writeframes(b''.join(struct.pack('<h', int(3000 * math.sin(2 * math.pi * freq * i / rate))) for i in range(n)))

def word(path, text, ink):
    # The bars show these list icons without their item's name, so the icon carries it.
    from PIL import Image, ImageDraw, ImageFont
    im = Image.open(path)
    d = ImageDraw.Draw(im)
    font = ImageFont.truetype('/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf', im.height // 3)
    l, t, r, b = d.textbbox((0, 0), text, font=font)
    d.text(((im.width - r - l) / 2, (im.height - b - t) / 2), text, font=font, fill=ink)
    im.save(path, optimize=True)

# theme plugin: intro/outro frames (alpha rising), icon, music
for i in range(3):
    png('theme-demo/assets/head/%02d.png' % i, 64, 64, (40, 90, 200, 85 * (i + 1)))
    png('theme-demo/assets/tail/%02d.png' % i, 64, 64, (200, 90, 40, 85 * (i + 1)))
png('theme-demo/res/drawable-nodpi/theme_icon.png', 48, 48, (40, 90, 200, 255))
wav('theme-demo/assets/music.wav', 1.0, 8000, 330.0)
# sticker pack: icon + three stickers
png('sticker-basic/res/drawable-nodpi/icon.png', 48, 48, (250, 200, 30, 255))
for i, c in enumerate([(250, 200, 30, 255), (230, 60, 90, 255), (60, 180, 110, 255)]):
    png('sticker-basic/res/drawable-nodpi/sticker_%d.png' % (i + 1), 96, 96, c)
# served files: list icons, song, song cover, tutorial image
d = '../stubs/backend-data/files/'
png(d + 'theme/demo_theme_icon.png', 48, 48, (40, 90, 200, 255))
word(d + 'theme/demo_theme_icon.png', 'Demo', 'white')
png(d + 'music/soft_tone_cover.png', 48, 48, (120, 60, 160, 255))
png(d + 'sticker/basic_icon.png', 48, 48, (250, 200, 30, 255))
word(d + 'sticker/basic_icon.png', 'Basic', 'black')
png(d + 'font/mono_oblique_icon.png', 48, 48, (90, 90, 90, 255))
png(d + 'tutorial/theme_small.png', 96, 108, (255, 136, 0, 255))
png(d + 'tutorial/share_small.png', 96, 108, (0, 150, 136, 255))
wav(d + 'music/soft_tone.wav', 1.0, 8000, 440.0)
# an online song is served as MusicRepository unpacks it: a zip of the audio and its cover
import zipfile
with zipfile.ZipFile(d + 'music/soft_tone.zip', 'w') as z:
    for n in ('soft_tone.wav', 'soft_tone_cover.png'):
        z.writestr(zipfile.ZipInfo(n, (2020, 1, 1, 0, 0, 0)), open(d + 'music/' + n, 'rb').read())
# the song is served only inside the zip; the cover is also the list's icon
os.remove(d + 'music/soft_tone.wav')
